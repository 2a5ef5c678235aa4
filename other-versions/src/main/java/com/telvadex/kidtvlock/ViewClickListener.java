/*
 * Sends a click to one of two static handlers chosen by kind, casting the stored owner and host to
 * the types that handler takes.
 */
package com.telvadex.kidtvlock;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.telvadex.kidtvlock.ui.GuideFragment;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final View.OnCreateContextMenuListener owner;
    public final KeyEvent.Callback host;

    public ViewClickListener(View.OnCreateContextMenuListener owner, KeyEvent.Callback host, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.host = host;
    }

    @Override
    public final void onClick(View view) {
        // Kind 0 expects an AlertDialog owner and a MainActivity host. Other kinds expect a
        // GuideFragment owner and a Button host, and pass them to the handler in reversed order,
        // host first.
        switch (kind) {
            case 0 -> MainActivity.onGuideUpdatePromptLaterClick((AlertDialog) owner, (MainActivity) host, view);
            default -> GuideFragment.onGuideButtonClick((Button) host, (GuideFragment) owner, view);
        }
    }
}
