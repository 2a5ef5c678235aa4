/*
 * Posted task that hands a Button to one of two static GuideFragment callbacks: variant 0 selects
 * the help overlay button and any other value selects the main entry action button.
 */
package com.telvadex.kidtvlock.ui;

import android.widget.Button;

public final class GuideButtonRunnable implements Runnable {
    public final int variant;
    public final Button button;

    public GuideButtonRunnable(Button button, int variant) {
        this.variant = variant;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                GuideFragment.onGuideHelpOverlayButtonPosted(button);
                return;
            default:
                GuideFragment.onMainEntryActionButtonPosted(button);
                return;
        }
    }
}
