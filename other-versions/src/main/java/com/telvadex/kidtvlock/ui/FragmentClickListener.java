/*
 * Routes a click to a static handler of one of two fragment types, picked by the variant set at
 * construction.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final int variant;
    public final Fragment fragment;

    public FragmentClickListener(Fragment fragment, int variant) {
        this.variant = variant;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                RealLauncherSelectionFragment.onLauncherSelectionClick((RealLauncherSelectionFragment) fragment, v);
                return;
            // Any variant but 0 goes here; the stored fragment must then be a SuccessFragment or
            // the cast throws.
            default:
                SuccessFragment.onSuccessActionClick((SuccessFragment) fragment, v);
                return;
        }
    }
}
