/*
 * Holds one viewing rule made of weekdays, a minute-of-day window, a session length and a session
 * limit. By default it gets a fresh random id. isValid checks every field against the step sizes
 * and ranges in the companion object.
 */
package com.telvadex.kidtvlock.util

import java.util.UUID

data class WatchRule(
    val id: String = UUID.randomUUID().toString(),
    val enabled: Boolean = true,
    val days: Set<Int>,
    val windowStartMinute: Int,
    val windowEndMinute: Int,
    val sessionDurationMinutes: Int,
    val maxSessions: Int,
) {
    /**
     * For example, a window of 600..720 with 30-minute sessions and 2 sessions passes. A start of
     * 605 fails the 10-minute step, a length of 20 fails the 15-minute step, and 0 sessions fails
     * the range. Because start must be below end, a window cannot cross midnight.
     */
    fun isValid(): Boolean =
            id.isNotBlank() &&
                days.isNotEmpty() &&
                days.all { it in MIN_DAY..MAX_DAY } &&
                windowStartMinute in MINUTE_OF_DAY_RANGE &&
                windowEndMinute in MINUTE_OF_DAY_RANGE &&
                windowStartMinute < windowEndMinute &&
                windowStartMinute % TIME_STEP_MINUTES == 0 &&
                windowEndMinute % TIME_STEP_MINUTES == 0 &&
                sessionDurationMinutes in SESSION_DURATION_RANGE &&
                sessionDurationMinutes % SESSION_DURATION_STEP_MINUTES == 0 &&
                maxSessions in MAX_SESSIONS_RANGE

    companion object {
        const val MIN_DAY = 1
        const val MAX_DAY = 7
        const val TIME_STEP_MINUTES = 10
        const val SESSION_DURATION_STEP_MINUTES = 15

        /**
         * Inclusive 0..1440, so 1440 is accepted as a window end.
         */
        private val MINUTE_OF_DAY_RANGE = 0..24 * 60
        private val SESSION_DURATION_RANGE = 15..120
        private val MAX_SESSIONS_RANGE = 1..3
    }
}
