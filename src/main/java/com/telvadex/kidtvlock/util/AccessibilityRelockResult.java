package com.telvadex.kidtvlock.util;

/**
 * HOME means the home action either ran or was scheduled. UNAVAILABLE means no performer was
 * connected.
 */
public enum AccessibilityRelockResult {
    HOME,
    UNAVAILABLE,
    FAILED;

    private static final r1.a_2 $ENTRIES = r1.b_2.q(values());

    public static r1.a_2 getEntries() {
        return $ENTRIES;
    }
}
