/*
 * Forwards root-view key events to the onRootKey handler of one of five fragment classes, picked
 * by variant, and returns that handler's result as the consumed flag.
 */
package com.telvadex.kidtvlock.ui;

import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentKeyListener implements View.OnKeyListener {
    public final int variant;
    public final Fragment fragment;

    public FragmentKeyListener(Fragment fragment, int variant) {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Each case casts the stored fragment to its class, so the fragment passed in must match
        // the variant or the first key throws ClassCastException.
        switch (variant) {
            case 0:
                return ChangePasswordFragment.onRootKey((ChangePasswordFragment) fragment, v, keyCode, event);
            case 1:
                return LockScreenFragment.onRootKey((LockScreenFragment) fragment, v, keyCode, event);
            case 2:
                return SettingsFragment.onRootKey((SettingsFragment) fragment, v, keyCode, event);
            case 3:
                return SetupFragment.onRootKey((SetupFragment) fragment, v, keyCode, event);
            // Every variant above 3 or below 0 is handled as the success screen.
            default:
                return SuccessFragment.onRootKey((SuccessFragment) fragment, v, keyCode, event);
        }
    }
}
