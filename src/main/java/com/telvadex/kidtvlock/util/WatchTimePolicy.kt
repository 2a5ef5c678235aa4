/*
 * Decides whether a scheduled watch session may run now, and keeps a stored usage state (bucket,
 * session count, pause, break) in step with the temporary unlock time held by PasswordManager.
 * check first runs reconcile, which can close lapsed sessions, forfeit expired pauses and migrate
 * older state. It then returns a CheckResult, and grantIfAllowed acts on that result by saving
 * state and setting the unlock time. pauseIfWatching and onWatchUnlockExpired move an open session
 * to paused or to a break. All times are epoch milliseconds, and rule windows are read as minutes
 * of the day in the given time zone.
 */
package com.telvadex.kidtvlock.util

import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.math.min

object WatchTimePolicy {

    private const val TAG = "WatchTimePolicy"

    /**
     * Outcome handed back by grantIfAllowed; Allowed carries the unlock end time to enforce.
     */
    sealed class Result {
        data class Allowed(val untilMillis: Long) : Result()
        data class NotAllowed(val reason: NotAllowedReason = NotAllowedReason.GENERAL) : Result()

        enum class NotAllowedReason {
            GENERAL,
            BREAK_REQUIRED,
        }
    }

    /**
     * Decision computed by check and turned into stored changes by grantIfAllowed.
     */
    sealed class CheckResult {
        data class ActiveSession(val untilMillis: Long) : CheckResult()
        data class ResumableSession(val remainingMs: Long) : CheckResult()
        /**
         * sessionCount is the count before this session; clearUsageState is set when the stored
         * state belongs to another bucket.
         */
        data class CanStart(
            val bucket: String,
            val sessionCount: Int,
            val expiresAt: Long,
            val sessionDurationMs: Long,
            val clearUsageState: Boolean,
        ) : CheckResult()
        data class NotAllowed(
            val reason: Result.NotAllowedReason = Result.NotAllowedReason.GENERAL,
            val clearUsageState: Boolean = false,
        ) : CheckResult()
    }

    fun check(
        passwordManager: PasswordManager,
        nowMs: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): CheckResult {
        // Only enabled, valid rules count; with none, the caller is told to wipe usage state.
        val rules = passwordManager.getWatchRules().filter { it.enabled && it.isValid() }
        if (rules.isEmpty()) {
            return CheckResult.NotAllowed(clearUsageState = true)
        }

        // Reconcile first, so a lapsed unlock or an expired pause has already become a break
        // before the checks below read the state.
        val state = reconcile(passwordManager, nowMs, timeZone)
        val activeUntil = passwordManager.getTemporaryUnlockUntil()
        // An open, unpaused session whose unlock is still in the future is reported as active;
        // grantIfAllowed only re-sets the same end time.
        if (state.hasOpenSession() && !state.isPaused && activeUntil > nowMs) {
            return CheckResult.ActiveSession(activeUntil)
        }
        // A pause can be resumed only while time remains, the grace deadline has not passed and
        // the current time falls inside a matching window.
        if (state.isPaused && state.remainingMs > 0L && state.graceDeadlineMillis() > nowMs) {
            val calendar = calendarAt(nowMs, timeZone)
            val rule = matchingRule(rules, calendar)
            if (rule != null) {
                val bucket = bucketFor(calendar, rule)
                if (state.bucket != null && state.bucket != bucket) {
                    // stale pause; handled below as new session
                } else {
                    val windowEnd = millisAtMinute(calendar, rule.windowEndMinute)
                    // Example: 10 minutes remain and the window closes in 4 minutes, so
                    // newExpiresAt is 4 minutes ahead, which still counts as resumable;
                    // resumePausedSession applies the same clipping.
                    val newExpiresAt = min(nowMs + state.remainingMs, windowEnd)
                    if (newExpiresAt > nowMs) {
                        return CheckResult.ResumableSession(state.remainingMs)
                    }
                }
            }
        }

        val calendar = calendarAt(nowMs, timeZone)
        val rule = matchingRule(rules, calendar)
            ?: return CheckResult.NotAllowed(clearUsageState = true)

        val bucket = bucketFor(calendar, rule)
        // The count starts again at 0 when the stored bucket differs, so each day's window has its
        // own maxSessions quota; with maxSessions 2 and two sessions already used here, the result
        // is NotAllowed.
        val sessionCount = if (state.bucket == bucket) state.sessionCount else 0
        if (sessionCount >= rule.maxSessions) {
            return CheckResult.NotAllowed()
        }

        val breakEndsAt = effectiveBreakEndsAt(state, rule)
        // A break blocks only within the same bucket; a break carried over from an earlier window
        // or day is ignored.
        if (state.bucket == bucket && breakEndsAt > nowMs) {
            return CheckResult.NotAllowed(Result.NotAllowedReason.BREAK_REQUIRED)
        }

        val windowEnd = millisAtMinute(calendar, rule.windowEndMinute)
        val durationMs = rule.sessionDurationMinutes * 60_000L
        // Example: 30-minute sessions and a window that ends at 20:00; at 19:50 the session gets
        // only 10 minutes.
        val expiresAt = min(nowMs + durationMs, windowEnd)
        if (expiresAt <= nowMs) {
            return CheckResult.NotAllowed()
        }

        // The stored state is from another window or day, so grantIfAllowed wipes it before
        // writing the new session.
        val clearState = state.bucket != null && state.bucket != bucket
        return CheckResult.CanStart(bucket, sessionCount, expiresAt, durationMs, clearState)
    }

    fun grantIfAllowed(
        passwordManager: PasswordManager,
        nowMs: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): Result {
        return when (val check = check(passwordManager, nowMs, timeZone)) {
            is CheckResult.ActiveSession -> {
                passwordManager.setTemporaryUnlockUntil(check.untilMillis, nowMs)
                Result.Allowed(check.untilMillis)
            }
            is CheckResult.ResumableSession -> {
                resumePausedSession(passwordManager, check.remainingMs, nowMs, timeZone)
            }
            is CheckResult.CanStart -> {
                if (check.clearUsageState) {
                    passwordManager.clearWatchUsageState()
                }
                // sessionDurationMs holds the full rule duration even when expiresAt is clipped by
                // the window end, so the later break lasts the full duration.
                passwordManager.saveWatchUsageState(
                    WatchUsageState(
                        bucket = check.bucket,
                        sessionCount = check.sessionCount + 1,
                        sessionStartedAt = nowMs,
                        breakEndsAt = 0L,
                        remainingMs = 0L,
                        pausedAt = 0L,
                        sessionDurationMs = check.sessionDurationMs,
                        sessionExpiresAt = check.expiresAt,
                    ),
                )
                passwordManager.setTemporaryUnlockUntil(check.expiresAt, nowMs)
                DiagnosticLogs.logInfo(TAG, "watch_session_start bucket=${check.bucket} until=${check.expiresAt}")
                Result.Allowed(check.expiresAt)
            }
            is CheckResult.NotAllowed -> {
                if (check.clearUsageState) {
                    passwordManager.clearWatchUsageState()
                }
                Result.NotAllowed(check.reason)
            }
        }
    }

    /**
     * Does nothing unless a session is open and running; stores the unlock time still left and
     * ends the unlock right away.
     */
    fun pauseIfWatching(passwordManager: PasswordManager, nowMs: Long = System.currentTimeMillis()) {
        val state = passwordManager.getWatchUsageState()
        if (!state.hasOpenSession() || state.isPaused) return

        val activeUntil = passwordManager.getTemporaryUnlockUntil()
        val remainingMs = if (activeUntil > nowMs) activeUntil - nowMs else 0L
        passwordManager.clearTemporaryUnlock()

        if (remainingMs <= 0L) {
            // A session that already lapsed ended at its unlock time, as in onWatchUnlockExpired.
            passwordManager.saveWatchUsageState(completeToBreak(state, activeUntil.takeIf { it > 0L } ?: nowMs))
            return
        }

        // sessionExpiresAt is zeroed while paused; remainingMs and pausedAt carry what resume and
        // forfeit need.
        passwordManager.saveWatchUsageState(
            state.copy(
                remainingMs = remainingMs,
                pausedAt = nowMs,
                sessionExpiresAt = 0L,
            ),
        )
        DiagnosticLogs.logInfo(TAG, "watch_session_paused remaining=$remainingMs")
    }

    /**
     * The break starts at the earlier of the stored unlock time and now; example: unlock ended
     * 18:30, call at 18:35, 30-minute sessions, so the break ends at 19:00.
     */
    fun onWatchUnlockExpired(passwordManager: PasswordManager, nowMs: Long = System.currentTimeMillis()) {
        val state = passwordManager.getWatchUsageState()
        if (!state.hasOpenSession() || state.isPaused) return
        val endedAt = passwordManager.getTemporaryUnlockUntil().takeIf { it > 0L } ?: nowMs
        passwordManager.saveWatchUsageState(completeToBreak(state, min(endedAt, nowMs)))
        DiagnosticLogs.logInfo(TAG, "watch_session_expired endedAt=$endedAt")
    }

    fun reconcile(
        passwordManager: PasswordManager,
        nowMs: Long = System.currentTimeMillis(),
        timeZone: TimeZone = TimeZone.getDefault(),
    ): WatchUsageState {
        @Suppress("NAME_SHADOWING")
        var state = migrateLegacyIfNeeded(passwordManager, nowMs, timeZone)
        // State is written back only when one of the two passes below changed it.
        var changed = false

        if (state.hasOpenSession() && !state.isPaused) {
            val activeUntil = passwordManager.getTemporaryUnlockUntil()
            if (activeUntil <= nowMs) {
                // The end time is taken from the unlock time if one is set, else from a stored
                // expiry between 1 and nowMs inclusive, else from now.
                val endedAt = when {
                    activeUntil > 0L -> activeUntil
                    state.sessionExpiresAt in 1L..<(nowMs + 1) -> state.sessionExpiresAt
                    else -> nowMs
                }
                state = completeToBreak(state, endedAt)
                passwordManager.clearTemporaryUnlock()
                changed = true
            }
        }

        if (state.isPaused) {
            val deadline = state.graceDeadlineMillis()
            // A deadline of 0 never expires by grace, but a pause with no time left is forfeited
            // regardless.
            val graceExpired = deadline > 0L && nowMs >= deadline
            val noTime = state.remainingMs <= 0L
            if (graceExpired || noTime) {
                state = forfeitPausedToBreak(state)
                changed = true
            }
        }

        if (changed) {
            passwordManager.saveWatchUsageState(state)
        }
        return state
    }

    /**
     * An explicit breakEndsAt wins; otherwise a closed session with an expiry gets expiry plus
     * duration, e.g. ended 18:00 with 30 minutes gives 18:30.
     */
    private fun effectiveBreakEndsAt(state: WatchUsageState, rule: WatchRule): Long {
        if (state.breakEndsAt > 0L) return state.breakEndsAt
        if (state.sessionExpiresAt > 0L && !state.hasOpenSession()) {
            val sessionDurationMs = state.sessionDurationMs.takeIf { it > 0L }
                ?: (rule.sessionDurationMinutes * 60_000L)
            return state.sessionExpiresAt + sessionDurationMs
        }
        return 0L
    }

    /**
     * Converts state whose only fields are a bucket and sessionExpiresAt into the fuller form and
     * saves it; once sessionDurationMs is nonzero, later calls return at the first check.
     */
    private fun migrateLegacyIfNeeded(
        passwordManager: PasswordManager,
        nowMs: Long,
        timeZone: TimeZone,
    ): WatchUsageState {
        @Suppress("NAME_SHADOWING")
        val state = passwordManager.getWatchUsageState()
        if (state.sessionStartedAt != 0L || state.pausedAt != 0L || state.breakEndsAt != 0L ||
            state.remainingMs != 0L || state.sessionDurationMs != 0L
        ) {
            return state
        }
        if (state.sessionExpiresAt <= 0L || state.bucket == null) {
            return state
        }

        val rules = passwordManager.getWatchRules().filter { it.enabled && it.isValid() }
        val rule = matchingRule(rules, calendarAt(nowMs, timeZone))
            ?: rules.firstOrNull()
        // With no usable rule the duration falls back to 30 minutes.
        val durationMs = (rule?.sessionDurationMinutes ?: 30) * 60_000L

        val migrated = when {
            // An expiry still in the future is taken as an open session that began one duration
            // earlier, but no later than now; an unlock is set if none is active, so reconcile
            // does not end the session at once.
            state.sessionExpiresAt > nowMs -> {
                val estimatedStart = state.sessionExpiresAt - durationMs
                val growthAdjusted = if (estimatedStart > nowMs) {
                    nowMs
                } else {
                    estimatedStart
                }
                state.copy(
                    sessionStartedAt = growthAdjusted,
                    sessionDurationMs = durationMs,
                    sessionExpiresAt = state.sessionExpiresAt,
                ).also {
                    if (passwordManager.getTemporaryUnlockUntil() <= nowMs) {
                        passwordManager.setTemporaryUnlockUntil(state.sessionExpiresAt, nowMs)
                    }
                }
            }
            else -> {
                // An expiry already past is taken as a finished session followed by a break of one
                // duration.
                state.copy(
                    breakEndsAt = state.sessionExpiresAt + durationMs,
                    sessionDurationMs = durationMs,
                    sessionExpiresAt = state.sessionExpiresAt,
                )
            }
        }
        passwordManager.saveWatchUsageState(migrated)
        return migrated
    }

    /**
     * nowMs is the time the session ended; a stored duration of 0 leaves no break.
     */
    private fun completeToBreak(state: WatchUsageState, nowMs: Long): WatchUsageState {
        val durationMs = state.sessionDurationMs
        val breakEndsAt = if (durationMs > 0L) nowMs + durationMs else 0L
        return state.copy(
            sessionStartedAt = 0L,
            pausedAt = 0L,
            remainingMs = 0L,
            breakEndsAt = breakEndsAt,
            sessionExpiresAt = nowMs,
        )
    }

    private fun forfeitPausedToBreak(state: WatchUsageState): WatchUsageState {
        val durationMs = state.sessionDurationMs
        // The break counts from the pause time, not from now; e.g. paused at 17:10 with 20-minute
        // sessions, the break ends at 17:30. With no pausedAt the state is returned as it is.
        val breakStart = state.pausedAt.takeIf { it > 0L } ?: return state
        return state.copy(
            sessionStartedAt = 0L,
            pausedAt = 0L,
            remainingMs = 0L,
            breakEndsAt = if (durationMs > 0L) breakStart + durationMs else 0L,
            sessionExpiresAt = breakStart,
        )
    }

    /**
     * Reads the stored state and the rules again; if no window matches now, nothing is saved.
     */
    private fun resumePausedSession(
        passwordManager: PasswordManager,
        remainingMs: Long,
        nowMs: Long,
        timeZone: TimeZone,
    ): Result {
        val state = passwordManager.getWatchUsageState()
        val rules = passwordManager.getWatchRules().filter { it.enabled && it.isValid() }
        val calendar = calendarAt(nowMs, timeZone)
        val rule = matchingRule(rules, calendar) ?: return Result.NotAllowed()
        val windowEnd = millisAtMinute(calendar, rule.windowEndMinute)
        val expiresAt = min(nowMs + remainingMs, windowEnd)
        if (expiresAt <= nowMs) {
            // With no time left before the window closes, the paused session is ended as a break
            // that starts now.
            passwordManager.saveWatchUsageState(completeToBreak(state, nowMs))
            return Result.NotAllowed()
        }
        // sessionStartedAt and sessionCount are kept, so a resume does not use up another session
        // from the quota.
        passwordManager.saveWatchUsageState(
            state.copy(
                pausedAt = 0L,
                remainingMs = 0L,
                breakEndsAt = 0L,
                sessionExpiresAt = expiresAt,
            ),
        )
        passwordManager.setTemporaryUnlockUntil(expiresAt, nowMs)
        DiagnosticLogs.logInfo(TAG, "watch_session_resumed until=$expiresAt")
        return Result.Allowed(expiresAt)
    }

    /**
     * The first rule in list order wins; the end minute is exclusive, and a rule whose start is
     * not before its end matches no minute.
     */
    private fun matchingRule(rules: List<WatchRule>, calendar: Calendar): WatchRule? {
        val day = currentDay(calendar)
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        return rules.firstOrNull { rule ->
            day in rule.days &&
                minute >= rule.windowStartMinute &&
                minute < rule.windowEndMinute
        }
    }

    // Monday = 1 ... Sunday = 7
    private fun currentDay(calendar: Calendar): Int {
        // Converts the Sunday-first Calendar numbering; the else branch is Sunday.
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> 1
            Calendar.TUESDAY -> 2
            Calendar.WEDNESDAY -> 3
            Calendar.THURSDAY -> 4
            Calendar.FRIDAY -> 5
            Calendar.SATURDAY -> 6
            else -> 7
        }
    }

    /**
     * The key is year-month-day plus rule id and window minutes, with the month shifted by 1
     * because Calendar months start at 0; a rule r1 covering 1080 to 1200 ends in ":r1:1080-1200".
     */
    private fun bucketFor(calendar: Calendar, rule: WatchRule): String {
        return String.format(
            Locale.US,
            "%04d-%02d-%02d:%s:%d-%d",
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            rule.id,
            rule.windowStartMinute,
            rule.windowEndMinute,
        )
    }

    /**
     * Gives the instant on the calendar's own day at that minute, e.g. 1230 is 20:30:00.000; the
     * clone keeps the caller's calendar unchanged.
     */
    private fun millisAtMinute(calendar: Calendar, minuteOfDay: Int): Long {
        val c = calendar.clone() as Calendar
        c.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
        c.set(Calendar.MINUTE, minuteOfDay % 60)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun calendarAt(nowMs: Long, timeZone: TimeZone): Calendar {
        return Calendar.getInstance(timeZone, Locale.US).apply {
            timeInMillis = nowMs
        }
    }
}
