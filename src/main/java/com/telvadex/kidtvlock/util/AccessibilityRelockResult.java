/*
 * Outcome of a relock trigger: HOME once performed or queued, UNAVAILABLE without a performer,
 * FAILED when HOME fails.
 */
package com.telvadex.kidtvlock.util;

public enum AccessibilityRelockResult {
    HOME,
    UNAVAILABLE,
    FAILED;
}
