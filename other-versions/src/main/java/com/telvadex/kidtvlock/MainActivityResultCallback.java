/*
 * Passes an Activity Result API callback to one of three MainActivity handlers chosen by kind,
 * casting the untyped result to what that handler expects.
 */
package com.telvadex.kidtvlock;

import java.util.Map;

public final class MainActivityResultCallback implements androidx.activity.result.ActivityResultCallback {
    public final int kind;
    public final MainActivity activity;

    public MainActivityResultCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        // Kinds 0 and 1 cast the result to a Map, and any other kind casts it to an
        // ActivityResult, so a result of the wrong type throws ClassCastException.
        switch (kind) {
            case 0 -> MainActivity.handlePermissionsResult(activity, (Map) result);
            case 1 -> MainActivity.handleOtherPermissionsResult(activity, (Map) result);
            default -> MainActivity.handleActivityResult(activity, (androidx.activity.result.ActivityResult) result);
        }
    }
}
