/*
 * Forwards a dialog cancel to a MainActivity static handler chosen by kind, passing the stored
 * activity together with the cancelled dialog.
 */
package com.telvadex.kidtvlock;

import android.content.DialogInterface;

public final class MainActivityCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final MainActivity activity;

    public MainActivityCancelListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Only kind 0 selects the download-progress handler; every other value goes to the guide
        // prompt handler.
        switch (kind) {
            case 0 -> MainActivity.onUpdateDownloadProgressCancel(activity, dialog);
            default -> MainActivity.onGuideUpdatePromptCancel(activity, dialog);
        }
    }
}
