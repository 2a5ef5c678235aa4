/*
 * Wraps one of two MainActivity actions, picked by the stored action code, as a Runnable for code
 * that accepts one.
 */
package com.telvadex.kidtvlock;

public final class MainActivityRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Code 0 runs the guide update check, and every other code refreshes download progress.
        switch (action) {
            case 0 -> MainActivity.runGuideUpdateCheck(activity);
            default -> MainActivity$showUpdateDownloadProgress$runnable$1.updateProgress(activity);
        }
    }
}
