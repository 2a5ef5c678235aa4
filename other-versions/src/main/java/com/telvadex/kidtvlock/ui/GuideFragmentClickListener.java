/*
 * Click listener bound to a GuideFragment that passes the fragment and the clicked view to a
 * static handler: variant 0 goes to the device admin primary step, and anything else goes to the
 * help overlay's inner click.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

public final class GuideFragmentClickListener implements View.OnClickListener {
    public final int variant;
    public final GuideFragment guideFragment;

    public GuideFragmentClickListener(GuideFragment guideFragment, int variant) {
        this.variant = variant;
        this.guideFragment = guideFragment;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                GuideFragment.onDeviceAdminStepPrimaryClick(guideFragment, v);
                return;
            default:
                GuideFragment.onGuideHelpOverlayInnerClick(guideFragment, v);
                return;
        }
    }
}
