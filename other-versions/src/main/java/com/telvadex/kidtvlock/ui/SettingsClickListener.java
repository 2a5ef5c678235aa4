/*
 * Forwards a click to one of two instance methods on the captured settings fragment, chosen by the
 * variant fixed at construction.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

public final class SettingsClickListener implements View.OnClickListener {
    public final int variant;
    public final SettingsFragment settingsFragment;

    public SettingsClickListener(SettingsFragment settingsFragment, int variant) {
        this.variant = variant;
        this.settingsFragment = settingsFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                settingsFragment.openAutoStartSettings();
                return;
            // Every variant other than 0, not only 1, completes setup.
            default:
                settingsFragment.completeSetup();
                return;
        }
    }
}
