/*
 * Turns a timed unlock's deadline into remaining-minute messages and shows them as long TV toasts.
 * Both message builders rely on the rounded-up minute count and return null once the deadline has
 * passed, in which case the announce methods show nothing.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.widget.Toast

import com.telvadex.kidtvlock.R

object UnlockStatusAnnouncer {

    private const val MINUTE_MS = 60_000L

    /**
     * Rounds up: 61,000 ms left gives (61,000 + 59,999) / 60,000 = 2, exactly 60,000 ms gives 1,
     * and 1 ms gives 1.
     */
    fun remainingMinutesCeil(untilMillis: Long, nowMillis: Long = System.currentTimeMillis()): Int {
        val diffMs = untilMillis - nowMillis
        if (diffMs <= 0L) return 0
        return ((diffMs + MINUTE_MS - 1L) / MINUTE_MS).toInt()
    }

    fun timedUnlockedMessage(
        context: Context,
        untilMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): String? {
        val minutes = remainingMinutesCeil(untilMillis, nowMillis)
        if (minutes <= 0) return null
        // Rounding up makes any remainder under a minute read as 1, so the raw difference picks
        // the under-one-minute text. Exactly 60,000 ms still uses the minutes text with 1.
        return if (minutes == 1 && untilMillis - nowMillis < MINUTE_MS) {
            context.getString(R.string.timed_unlock_remaining_under_one_minute)
        } else {
            context.getString(R.string.timed_unlock_remaining_minutes, minutes)
        }
    }

    fun timedReminderMessage(
        context: Context,
        untilMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ): String? {
        val minutes = remainingMinutesCeil(untilMillis, nowMillis)
        if (minutes <= 0) return null
        // Any remainder up to 60,000 ms uses the one-minute text. A reminder at exactly 180,000 ms
        // left reads 3.
        return if (minutes == 1) {
            context.getString(R.string.timed_unlock_reminder_one_minute)
        } else {
            context.getString(R.string.timed_unlock_reminder_minutes, minutes)
        }
    }

    fun announceTimedUnlocked(
        context: Context,
        untilMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val message = timedUnlockedMessage(context, untilMillis, nowMillis) ?: return
        TvToast.show(context, message, Toast.LENGTH_LONG)
    }

    fun announceTimedReminder(
        context: Context,
        untilMillis: Long,
        nowMillis: Long = System.currentTimeMillis()
    ) {
        val message = timedReminderMessage(context, untilMillis, nowMillis) ?: return
        TvToast.show(context, message, Toast.LENGTH_LONG)
    }
}
