/*
 * Decides whether the lock screen should be launched on wake and, if so, starts it. Launching is
 * enabled only when a password exists and at least one of these holds: auto-start is on, this app
 * is the default home, or the accessibility home fallback is on. activate and deactivate switch a
 * strategy chain on that rule, always passing the application context. launchMainActivityIfEnabled
 * skips launching while a timed unlock is active and no restricted-app violation is pending, then
 * announces the resumed session at most once per debounce window. That window is tracked in
 * object-wide state.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.telvadex.kidtvlock.MainActivity

object WakeLaunchCoordinator {
    const val EXTRA_WAKE_LOCK = "com.telvadex.kidtvlock.extra.WAKE_LOCK"
    const val EXTRA_FORCE_LOCK = "com.telvadex.kidtvlock.extra.FORCE_LOCK"
    /**
     * Minimum gap between timed-unlock announcements; a second wake 1,000 ms after the first stays
     * silent, one 2,500 ms or later announces again.
     */
    private const val TIMED_RESUME_ANNOUNCE_DEBOUNCE_MS = 2_500L

    /**
     * Strategies are handed to the chain in this order: runtime broadcast, foreground service,
     * privileged.
     */
    private val strategyChain =
        WakeLaunchStrategyChain(
            listOf(
                RuntimeBroadcastWakeLaunchStrategy,
                ForegroundServiceWakeLaunchStrategy,
                PrivilegedWakeLaunchStrategy,
            ),
        )

    /**
     * Long.MIN_VALUE marks "never announced", so the first call always passes the debounce check.
     */
    private var lastTimedResumeAnnounceElapsedMs: Long = Long.MIN_VALUE

    fun isSystemLockLaunchEnabled(context: Context): Boolean {
        val passwordManager = PasswordManager.create(context)
        return isSystemLockLaunchEnabled(context, passwordManager)
    }

    private fun isSystemLockLaunchEnabled(
        context: Context,
        passwordManager: PasswordManager,
    ): Boolean {
        if (!passwordManager.hasPassword()) {
            return false
        }
        // Evaluated left to right, so the default-home lookup runs only when auto-start is off.
        return passwordManager.isAutoStartEnabled() ||
            DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(context) ||
            passwordManager.isAccessibilityHomeFallbackEnabled()
    }

    private fun announceTimedSessionResumeIfNeeded(
        context: Context,
        passwordManager: PasswordManager,
    ) {
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
        // debounce.
        val now = SystemClock.elapsedRealtime()
        val last = lastTimedResumeAnnounceElapsedMs
        if (last != Long.MIN_VALUE && now - last < TIMED_RESUME_ANNOUNCE_DEBOUNCE_MS) {
            return
        }
        lastTimedResumeAnnounceElapsedMs = now
        UnlockStatusAnnouncer.announceTimedUnlocked(
            context,
            passwordManager.getTemporaryUnlockUntil(),
        )
    }

    /**
     * When launching is not enabled, the chain's deactivate path still runs before UNSUPPORTED is
     * returned, so turning the settings off also switches the strategies off.
     */
    fun activate(context: Context): WakeLaunchStrategyResult =
        if (isSystemLockLaunchEnabled(context)) {
            strategyChain.activate(context.applicationContext)
        } else {
            strategyChain.deactivate(context.applicationContext)
            WakeLaunchStrategyResult.UNSUPPORTED
        }

    fun deactivate(context: Context) {
        strategyChain.deactivate(context.applicationContext)
    }

    /**
     * 判断当前状态下是否应该拉起 MainActivity 并显示锁屏。
     *
     * 判定规则（满足任意一个时应该锁定）：
     * 1. 开机自启已开启；
     * 2. 系统默认 Home 是本应用；
     * 3. 无障碍 Home 回退保护已开启。
     *
     * 不满足任何条件时不拉起。
     */
    fun launchMainActivityIfEnabled(context: Context): Boolean {
        val passwordManager = PasswordManager.create(context)
        if (!passwordManager.hasPassword()) {
            return false
        }
        val isHomeDefault = DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(context)
        val accessibilityHomeFallbackEnabled = passwordManager.isAccessibilityHomeFallbackEnabled()
        // Same rule as isSystemLockLaunchEnabled, computed inline because isHomeDefault also picks
        // the intent below.
        val shouldLock = passwordManager.isAutoStartEnabled() || isHomeDefault || accessibilityHomeFallbackEnabled
        if (!shouldLock) {
            return false
        }
        // A pending restricted-app violation overrides an active timed unlock, so the lock is
        // shown before the unlock time ends.
        if (passwordManager.isTemporaryUnlockActive() &&
            !passwordManager.isRestrictedAppViolationPending()
        ) {
            announceTimedSessionResumeIfNeeded(context, passwordManager)
            return false
        }
        // Reached only when locking, so the unlock session is cleared before the launch is
        // attempted, even if startActivity then fails.
        passwordManager.clearUnlockSession()
        val intent =
            if (isHomeDefault) {
                Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    // NEW_TASK is needed because the context may not be an Activity.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
            } else {
                Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra(EXTRA_FORCE_LOCK, true)
                }
            }.apply {
                putExtra(EXTRA_WAKE_LOCK, true)
            }

        // Any launch failure is reported as false rather than thrown.
        return try {
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Clears the debounce so the next eligible call announces regardless of timing.
     */
    fun resetTimedResumeAnnounceForTest() {
        lastTimedResumeAnnounceElapsedMs = Long.MIN_VALUE
    }
}
