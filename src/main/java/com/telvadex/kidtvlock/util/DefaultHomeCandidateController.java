/*
 * Enables or disables the component named after this app's package plus .DefaultHomeActivity,
 * writing the setting only when it differs from the current one.
 */
package com.telvadex.kidtvlock.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class DefaultHomeCandidateController {
    public static final DefaultHomeCandidateController INSTANCE = new DefaultHomeCandidateController();
    private static final String DEFAULT_HOME_ALIAS_SUFFIX = ".DefaultHomeActivity";

    private DefaultHomeCandidateController() {
    }

    public final void setEnabled(Context context, boolean enabled) {
        Context app = context.getApplicationContext();
        String aliasClassName = app.getPackageName() + DEFAULT_HOME_ALIAS_SUFFIX;
        ComponentName component = new ComponentName(app.getPackageName(), aliasClassName);
        int targetState = enabled
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = app.getPackageManager();
        // A component never set at runtime reports COMPONENT_ENABLED_STATE_DEFAULT, which matches
        // neither target, so the first call always writes and later repeats return early.
        int currentState = pm.getComponentEnabledSetting(component);
        if (currentState == targetState) {
            return;
        }
        // DONT_KILL_APP keeps this app's process running while the component state changes.
        pm.setComponentEnabledSetting(component, targetState, PackageManager.DONT_KILL_APP);
    }
}
