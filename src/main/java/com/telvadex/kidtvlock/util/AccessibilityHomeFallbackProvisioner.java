/*
 * Writes the accessibility home fallback flag through PasswordManager, the same flag
 * AccessibilityHomeFallbackController reads, and echoes the requested value back as ENABLED or
 * DISABLED.
 */
package com.telvadex.kidtvlock.util;

import android.content.Context;

public final class AccessibilityHomeFallbackProvisioner {
    public static final String ACTION_SET_ACCESSIBILITY_HOME_FALLBACK = "com.telvadex.kidtvlock.action.SET_ACCESSIBILITY_HOME_FALLBACK";
    public static final AccessibilityHomeFallbackProvisioner INSTANCE = new AccessibilityHomeFallbackProvisioner();
    public static final String EXTRA_ENABLED = "enabled";

    public enum Result {
        ENABLED,
        DISABLED;
    }

    private AccessibilityHomeFallbackProvisioner() {
    }

    public static final Result provision(Context context, boolean enabled) {
        PasswordManager.Companion.create(context).setAccessibilityHomeFallbackEnabled(enabled);
        // The result reflects only the argument; nothing reads the stored value back.
        return enabled ? Result.ENABLED : Result.DISABLED;
    }

}
