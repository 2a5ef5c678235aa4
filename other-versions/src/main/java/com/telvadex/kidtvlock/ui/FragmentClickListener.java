package com.telvadex.kidtvlock.ui;

import android.view.View;

import androidx.fragment.app.Fragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final int variant;
    public final Fragment fragment;

    public FragmentClickListener(Fragment fragment, int i) {
        this.variant = i;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        int i = this.variant;
        Fragment fragment = this.fragment;
        switch (i) {
            case 0:
                RealLauncherSelectionFragment.onLauncherSelectionClick((RealLauncherSelectionFragment) fragment, v);
                return;
            default:
                SuccessFragment.onSuccessActionClick((SuccessFragment) fragment, v);
                return;
        }
    }
}
