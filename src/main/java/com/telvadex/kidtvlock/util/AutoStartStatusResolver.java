package com.telvadex.kidtvlock.util;

import android.content.Context;

public final class AutoStartStatusResolver {
    public static final AutoStartStatusResolver INSTANCE = new AutoStartStatusResolver();

    /**
     * Auto-start configuration states that resolveStatus can report.
     */
    public enum Status {
        CONFIGURED,
        NOT_CONFIGURED,
        UNKNOWN;

        private static final r1.a_2 $ENTRIES = r1.b_2.q(values());

        public static r1.a_2 getEntries() {
            return $ENTRIES;
        }
    }

    private AutoStartStatusResolver() {
    }

    public final Status resolveStatus(Context context) {
        r1.b_2.g(context, "context");
        return Status.UNKNOWN;
    }
}
