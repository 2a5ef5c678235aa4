/*
 * Drives the device back to the locked screen when an escape is detected. enforce runs one attempt
 * at once and schedules four retries on the main thread. A generation counter, bumped by every
 * enforce and cancel, makes tasks from older calls do nothing. Each attempt stops if an unlock is
 * authorized and no violation is pending, or if no password is set; otherwise it triggers the
 * accessibility relock, launches the main activity and logs an audit entry. After cancel, enforce
 * is ignored for two seconds.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting

object ForceLockEnforcer {
    private const val TAG = "ForceLockEnforcer"
    private const val SUPPRESS_AFTER_CANCEL_MS = 2_000L
    /**
     * Delays are measured from the enforce call, not from each other; these retries are logged as
     * attempts 1 to 4, and the immediate run as attempt 0.
     */
    private val RETRY_DELAYS_MS = longArrayOf(120L, 350L, 800L, 1_600L)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each task compares its captured value with this; only tasks from the latest enforce, with no
     * cancel since, pass.
     */
    private var enforceGeneration = 0L
    /**
     * Used only for the "coalesced" log line: a call within 80 ms of the previous one still runs
     * and schedules all its retries.
     */
    private var lastKickElapsedMs = 0L
    private var suppressUntilElapsedMs = 0L

    fun enforce(context: Context, reason: String) {
        val now = SystemClock.elapsedRealtime()
        if (now < suppressUntilElapsedMs) {
            Log.d(TAG, "enforce suppressed reason=$reason")
            return
        }
        val appContext = context.applicationContext
        // Retries from earlier calls stay queued but become stale here, so only this call's
        // attempts act.
        val generation = ++enforceGeneration
        if (now - lastKickElapsedMs < 80L) {
            Log.d(TAG, "enforce coalesced reason=$reason")
        }
        lastKickElapsedMs = now

        val initialRun = ForceLockTask(appContext, reason, generation)
        // On the main thread, the first attempt finishes before enforce returns; from other
        // threads, it is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initialRun.run()
        } else {
            mainHandler.post(initialRun)
        }
        RETRY_DELAYS_MS.forEachIndexed { index, delayMs ->
            mainHandler.postDelayed(
                ForceLockRetryTask(
                    appContext = appContext,
                    reason = reason,
                    generation = generation,
                    attempt = index
                ),
                delayMs
            )
        }
    }

    fun cancel() {
        // Besides removing queued tasks, the bump makes any task that runs after cancel return
        // without acting.
        enforceGeneration++
        suppressUntilElapsedMs = SystemClock.elapsedRealtime() + SUPPRESS_AFTER_CANCEL_MS
        // Removes every pending task on this private handler, both initial runs and retries.
        mainHandler.removeCallbacksAndMessages(null)
    }

    @VisibleForTesting
    internal fun resetForTest() {
        enforceGeneration = 0L
        lastKickElapsedMs = 0L
        suppressUntilElapsedMs = 0L
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun runInitialAttempt(context: Context, reason: String, generation: Long) {
        runAttempt(context, reason, generation, attempt = 0)
    }

    private fun runRetryAttempt(context: Context, reason: String, generation: Long, attempt: Int) {
        // Shifts retry index 0..3 to attempt 1..4, leaving 0 for the immediate run.
        runAttempt(context, reason, generation, attempt = attempt + 1)
    }

    private fun runAttempt(context: Context, reason: String, generation: Long, attempt: Int) {
        if (generation != enforceGeneration) {
            return
        }
        val passwordManager = try {
            PasswordManager.create(context)
        } catch (_: Exception) {
            return
        }
        // A pending restricted-app violation forces a relock even while a temporary unlock or
        // unlock session is active.
        if (!passwordManager.isRestrictedAppViolationPending() &&
            (passwordManager.isTemporaryUnlockActive() ||
                passwordManager.isUnlockSessionActive())
        ) {
            Log.d(TAG, "enforce stop: authorized reason=$reason")
            return
        }
        // Without a password there is no lock to enforce.
        if (!passwordManager.hasPassword()) {
            return
        }

        // The relock and the activity launch are both tried on every pass, whatever the other
        // returns, and both results go to the log and audit.
        val relockResult = AccessibilityRelockController.triggerRelock()
        val launched = WakeLaunchCoordinator.launchMainActivityIfEnabled(context)
        Log.i(TAG, "enforce reason=$reason attempt=$attempt accessibility=$relockResult launched=$launched")
        UnlockAudit.log(
            context,
            UnlockAudit.Event.LOCKED_ESCAPE_RELOCK,
            "force reason=$reason accessibility=$relockResult launched=$launched"
        )
    }

    private class ForceLockTask(
        private val appContext: Context,
        private val reason: String,
        private val generation: Long
    ) : Runnable {
        override fun run() {
            runInitialAttempt(appContext, reason, generation)
        }
    }

    private class ForceLockRetryTask(
        private val appContext: Context,
        private val reason: String,
        private val generation: Long,
        private val attempt: Int
    ) : Runnable {
        override fun run() {
            runRetryAttempt(appContext, reason, generation, attempt)
        }
    }
}
