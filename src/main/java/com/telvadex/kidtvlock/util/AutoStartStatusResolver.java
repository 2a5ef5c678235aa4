/*
 * Declares the states configured, not configured and unknown for auto-start setup; resolveStatus
 * answers UNKNOWN whatever context it receives.
 */
package com.telvadex.kidtvlock.util;

import android.content.Context;

public final class AutoStartStatusResolver {
    public static final AutoStartStatusResolver INSTANCE = new AutoStartStatusResolver();

    public enum Status {
        CONFIGURED,
        NOT_CONFIGURED,
        UNKNOWN;
    }

    private AutoStartStatusResolver() {
    }

    public final Status resolveStatus(Context context) {
        return Status.UNKNOWN;
    }
}
