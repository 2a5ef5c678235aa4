/*
 * Hooks the app's lock logic into the accessibility service lifecycle. Each accessibility event
 * goes to the restricted-app monitor and re-arms a short main-thread timer. When the timer fires,
 * the foreground package is read from the active window and, if the throttle lets it through,
 * checked again. Key events pass through the home fallback and full-lock guards before default
 * handling. The relock controller is connected when the service connects and disconnected when it
 * is destroyed.
 */
package com.telvadex.kidtvlock.service

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.telvadex.kidtvlock.util.AccessibilityHomeFallbackController
import com.telvadex.kidtvlock.util.AccessibilityRelockController
import com.telvadex.kidtvlock.util.ForegroundAuditThrottle
import com.telvadex.kidtvlock.util.FullyLockedKeyGuard
import com.telvadex.kidtvlock.util.RestrictedAppMonitor

class KidTvLockAccessibilityService : AccessibilityService() {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val foregroundAuditThrottle = ForegroundAuditThrottle()

    private val auditForegroundRunnable = Runnable {
        auditForegroundIfLocked()
    }

    private fun auditForegroundIfLocked() {
        val pkg = try {
            // Any exception while reading the active window, or a missing window or package name,
            // skips this audit.
            rootInActiveWindow?.packageName?.toString()
        } catch (_: Exception) {
            null
        } ?: return

        // Elapsed realtime is monotonic, so throttling is unaffected by wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        if (!foregroundAuditThrottle.shouldHandle(pkg, now)) return
        // The deferred check has no class name, only the foreground package.
        RestrictedAppMonitor.handleForegroundPackage(this, pkg, className = null)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        RestrictedAppMonitor.handleAccessibilityEvent(this, event)
        // Schedule a deferred foreground check after each event.
        mainHandler.removeCallbacks(auditForegroundRunnable)
        // Removing first keeps one pending audit, so a burst of events yields a single check 180
        // ms after the last one.
        mainHandler.postDelayed(auditForegroundRunnable, FOREGROUND_AUDIT_DELAY_MS)
    }

    override fun onInterrupt() {
        // An interrupt stops only what is in progress (a pending HOME); the service keeps
        // running, so its relock actions are connected again at once.
        AccessibilityRelockController.disconnect(this)
        AccessibilityRelockController.connect(this)
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        // The first handler that returns true consumes the key, and the later handlers are not
        // consulted.
        return AccessibilityHomeFallbackController.INSTANCE.handleKeyEvent(this, event)
            || FullyLockedKeyGuard.handleKeyEvent(this, event)
            || super.onKeyEvent(event)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        AccessibilityRelockController.connect(this)
        AccessibilityHomeFallbackController.INSTANCE.handleServiceConnected(this)
    }

    override fun onDestroy() {
        // Cancelling the pending audit keeps it from running after the service is gone.
        mainHandler.removeCallbacks(auditForegroundRunnable)
        foregroundAuditThrottle.reset()
        AccessibilityRelockController.disconnect(this)
        super.onDestroy()
    }

    companion object {
        private const val FOREGROUND_AUDIT_DELAY_MS = 180L
    }
}
