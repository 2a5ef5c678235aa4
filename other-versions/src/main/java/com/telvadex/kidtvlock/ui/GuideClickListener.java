/*
 * Click listener that holds no fragment; variant 0 sends the clicked view to the default launcher
 * step handler and any other variant sends it to the device admin secondary handler.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

public final class GuideClickListener implements View.OnClickListener {
    public final int variant;

    public GuideClickListener(int variant) {
        this.variant = variant;
    }

    @Override
    public final void onClick(View view) {
        switch (this.variant) {
            case 0:
                GuideFragment.onDefaultLauncherStepClick(view);
                return;
            default:
                GuideFragment.onDeviceAdminStepSecondaryClick(view);
                return;
        }
    }
}
