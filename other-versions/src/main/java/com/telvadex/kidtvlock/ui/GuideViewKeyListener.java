/*
 * Key-event counterpart of the guide overlay click routing: it sends the fragment, a captured view
 * and the key event to one of three GuideFragment key handlers and returns whether that handler
 * consumed the key.
 */
package com.telvadex.kidtvlock.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

public final class GuideViewKeyListener implements View.OnKeyListener {
    public final int variant;
    public final GuideFragment guideFragment;
    public final View view;

    public GuideViewKeyListener(GuideFragment guideFragment, View view, int variant) {
        this.variant = variant;
        this.guideFragment = guideFragment;
        this.view = view;
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (variant) {
            case 0:
                return GuideFragment.onGuideHelpOverlayFirstKey(guideFragment, view, v, keyCode, event);
            case 1:
                return GuideFragment.onGuideHelpOverlaySecondKey(guideFragment, view, v, keyCode, event);
            // Only this branch casts the captured view to ImageView, so any variant above 1 or
            // below 0 needs an ImageView here.
            default:
                return GuideFragment.onAdvancedAuthorizationGuideOverlayKey(guideFragment, (ImageView) view, v, keyCode, event);
        }
    }
}
