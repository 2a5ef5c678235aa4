/*
 * Sends a click to one of three static handlers, passing three stored objects whose real types
 * depend on kind. The broad interface field types let one class hold a dialog, activity, fragment
 * or view.
 */
package com.telvadex.kidtvlock;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.telvadex.kidtvlock.ui.GuideFragment;
import com.telvadex.kidtvlock.util.AppUpdateInfo;

public final class UpdateClickListener implements View.OnClickListener {
    public final int kind;
    public final View.OnCreateContextMenuListener owner;
    public final KeyEvent.Callback host;
    public final Object payload;

    public UpdateClickListener(View.OnCreateContextMenuListener owner, KeyEvent.Callback host, Object payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        // Each branch casts owner, host and payload differently, so the constructor arguments must
        // match the kind. Kind 0 needs an AlertDialog, a MainActivity and an AppUpdateInfo. Kind 1
        // needs a GuideFragment, a View and an ImageView. Any other kind needs a GuideFragment, a
        // View and a Button.
        switch (kind) {
            case 0 -> MainActivity.onGuideUpdatePromptConfirmClick((AlertDialog) owner, (MainActivity) host, (AppUpdateInfo) payload, view);
            case 1 -> GuideFragment.onQrButtonClick((GuideFragment) owner, (View) host, (ImageView) payload, view);
            default -> GuideFragment.onOverlayButtonClick((GuideFragment) owner, (View) host, (Button) payload, view);
        }
    }
}
