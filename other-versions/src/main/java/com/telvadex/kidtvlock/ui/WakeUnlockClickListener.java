/*
 * Forwards a click to one of two optional callbacks on the wake unlock choice fragment, picked by
 * the constructor's variant.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

public final class WakeUnlockClickListener implements View.OnClickListener {
    public final int variant;
    public final WakeUnlockChoiceFragment wakeUnlockChoiceFragment;

    public WakeUnlockClickListener(WakeUnlockChoiceFragment wakeUnlockChoiceFragment, int variant) {
        this.variant = variant;
        this.wakeUnlockChoiceFragment = wakeUnlockChoiceFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                // An unset callback makes the click do nothing.
                if (wakeUnlockChoiceFragment.getOnPasswordUnlock() != null) wakeUnlockChoiceFragment.getOnPasswordUnlock().invoke();
                return;
            // Every variant other than 0 takes the watch now path.
            default:
                if (wakeUnlockChoiceFragment.getOnWatchNow() != null) wakeUnlockChoiceFragment.getOnWatchNow().invoke();
                return;
        }
    }
}
