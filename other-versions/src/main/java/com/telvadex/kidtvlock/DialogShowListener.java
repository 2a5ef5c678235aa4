/*
 * Sends a dialog's on-show event to one of three static handlers, chosen by the kind fixed at
 * construction, passing both the stored AlertDialog and the DialogInterface the framework reports.
 */
package com.telvadex.kidtvlock;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.telvadex.kidtvlock.ui.GuideFragment;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int kind;
    public final AlertDialog dialog;

    public DialogShowListener(AlertDialog dialog, int kind) {
        this.kind = kind;
        this.dialog = dialog;
    }

    @Override
    public final void onShow(DialogInterface shownDialog) {
        // Any kind other than 0 or 1 goes to the guide dialog handler.
        switch (kind) {
            case 0 -> MainActivity.onUpdateDownloadProgressShow(dialog, shownDialog);
            case 1 -> MainActivity.onGuideUpdatePromptShow(dialog, shownDialog);
            default -> GuideFragment.onGuideDialogShow(dialog, shownDialog);
        }
    }
}
