package com.telvadex.kidtvlock.ui;

import android.widget.Button;

/**
 * Posted runnable that hands the captured button to a GuideFragment handler. Variant 0 is the help
 * overlay, and other values are the main entry action.
 */
public final class GuideButtonRunnable implements Runnable {
    public final int variant;
    public final Button button;

    public GuideButtonRunnable(Button button, int i) {
        this.variant = i;
        this.button = button;
    }

    @Override
    public final void run() {
        int i = this.variant;
        Button button = this.button;
        switch (i) {
            case 0:
                GuideFragment.onGuideHelpOverlayButtonPosted(button);
                return;
            default:
                GuideFragment.onMainEntryActionButtonPosted(button);
                return;
        }
    }
}
