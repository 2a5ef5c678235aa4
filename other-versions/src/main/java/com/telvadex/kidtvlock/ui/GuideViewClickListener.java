/*
 * Click listener that captures a GuideFragment and a second view at construction, then passes
 * both, with the clicked view, to one of three GuideFragment handlers.
 */
package com.telvadex.kidtvlock.ui;

import android.view.View;

public final class GuideViewClickListener implements View.OnClickListener {
    public final int variant;
    public final GuideFragment guideFragment;
    public final View view;

    public GuideViewClickListener(GuideFragment guideFragment, View view, int variant) {
        this.variant = variant;
        this.guideFragment = guideFragment;
        this.view = view;
    }

    @Override
    public final void onClick(View v) {
        switch (variant) {
            case 0:
                GuideFragment.onGuideHelpOverlayFirstClick(guideFragment, view, v);
                return;
            case 1:
                GuideFragment.onGuideHelpOverlaySecondClick(guideFragment, view, v);
                return;
            // Variants other than 0 and 1 route to the advanced authorization guide overlay.
            default:
                GuideFragment.onAdvancedAuthorizationGuideOverlayClick(guideFragment, view, v);
                return;
        }
    }
}
