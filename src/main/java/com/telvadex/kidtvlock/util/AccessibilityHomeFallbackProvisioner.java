package com.telvadex.kidtvlock.util;

import android.content.Context;

/**
 * Writes the fallback flag through PasswordManager. The action and extra name constants are
 * exposed for callers.
 */
public final class AccessibilityHomeFallbackProvisioner {
    private static final String ACTION_SET_ACCESSIBILITY_HOME_FALLBACK = "com.telvadex.kidtvlock.action.SET_ACCESSIBILITY_HOME_FALLBACK";
    public static final AccessibilityHomeFallbackProvisioner INSTANCE = new AccessibilityHomeFallbackProvisioner();
    public static final String EXTRA_ENABLED = "enabled";

    public enum Result {
        ENABLED,
        DISABLED;

        private static final r1.a_2 $ENTRIES = r1.b_2.q(values());

        public static r1.a_2 getEntries() {
            return $ENTRIES;
        }
    }

    private AccessibilityHomeFallbackProvisioner() {
    }


    public final String getACTION_SET_ACCESSIBILITY_HOME_FALLBACK() {
        return ACTION_SET_ACCESSIBILITY_HOME_FALLBACK;
    }

    /**
     * Always returns the state that was requested. No failure case is reported.
     */
    public final Result provision(Context context, boolean enabled) {
        r1.b_2.g(context, "context");
        PasswordManager.Companion.create(context).setAccessibilityHomeFallbackEnabled(enabled);
        return enabled ? Result.ENABLED : Result.DISABLED;
    }

}
