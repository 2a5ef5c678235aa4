/*
 * Filters foreground-package events: a new package always passes, and the same package passes
 * again only after minIntervalMs from its last accepted event. With the default 500 ms, "a" at
 * 1000 passes, at 1300 fails and at 1500 passes. Rejected events don't move the timestamp, and
 * reset lets the next event through.
 */
package com.telvadex.kidtvlock.util

class ForegroundAuditThrottle(private val minIntervalMs: Long = DEFAULT_MIN_INTERVAL_MS) {
    companion object {
        const val DEFAULT_MIN_INTERVAL_MS = 500L
    }

    private var lastPackage: String? = null
    private var lastElapsedMs: Long = 0L

    fun reset() {
        lastPackage = null
        lastElapsedMs = 0L
    }

    fun shouldHandle(packageName: String, nowElapsedMs: Long): Boolean {
        val packageChanged = packageName != lastPackage
        if (!packageChanged && nowElapsedMs - lastElapsedMs < minIntervalMs) {
            return false
        }
        lastPackage = packageName
        lastElapsedMs = nowElapsedMs
        return true
    }
}
