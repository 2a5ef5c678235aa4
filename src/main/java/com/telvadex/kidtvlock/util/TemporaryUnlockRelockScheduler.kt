/*
 * Runs the end of a timed unlock through AlarmManager broadcasts to ScreenStateReceiver. schedule
 * sets an expiration alarm at the deadline and, when more than three minutes remain, a reminder
 * alarm three minutes earlier. The two public actions let each broadcast be told apart, and
 * handleExpiration and handleReminder hold the logic for each one. sync rebuilds the alarms from
 * what PasswordManager has stored. While a timed unlock is scheduled, a screen-off receiver kept
 * in a shared volatile field asks QuotaPauseCoordinator for a pause, and cancel removes that
 * receiver together with the alarms.
 */
package com.telvadex.kidtvlock.util

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import com.telvadex.kidtvlock.receiver.ScreenStateReceiver

object TemporaryUnlockRelockScheduler {

    /**
     * Action names put on the alarm broadcasts, so the receiver can tell an expiration from a
     * reminder.
     */
    const val ACTION_EXPIRE_TEMPORARY_UNLOCK = "com.telvadex.kidtvlock.action.EXPIRE_TEMPORARY_UNLOCK"
    const val ACTION_TEMPORARY_UNLOCK_REMINDER = "com.telvadex.kidtvlock.action.TEMPORARY_UNLOCK_REMINDER"

    /**
     * Request codes keep each PendingIntent distinct. The expiration uses 0 and the three-minute
     * reminder uses 1. Code 2 is only ever cancelled here, never scheduled.
     */
    private const val REQUEST_EXPIRE_TEMPORARY_UNLOCK = 0
    private const val REQUEST_REMINDER_THREE_MINUTES = 1
    private const val REQUEST_REMINDER_LEGACY_ONE_MINUTE = 2
    private const val THREE_MINUTES_MS = 3 * 60 * 1000L

    /**
     * cancelReminders walks every code listed here, so a pending reminder under any of them is
     * cleared before a new one is set.
     */
    private val reminderRequestCodesToCancel = intArrayOf(
        REQUEST_REMINDER_THREE_MINUTES,
        REQUEST_REMINDER_LEGACY_ONE_MINUTE
    )

    /**
     * A non-null value means a receiver is currently registered. It is volatile so that a write
     * made on one thread is seen by the next schedule or cancel call.
     */
    @Volatile
    private var screenOffReceiver: BroadcastReceiver? = null

    /**
     * Reminders are cancelled first so that a new, shorter deadline cannot leave an older reminder
     * pending. The expiration alarm is replaced in place, because its PendingIntent matches on
     * request code and action. Calling schedule again keeps the one registered receiver.
     */
    fun schedule(context: Context, until: Long, now: Long = System.currentTimeMillis()) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        cancelReminders(appContext, alarmManager)
        setAlarm(alarmManager, until, createExpirationPendingIntent(appContext))
        scheduleReminder(appContext, alarmManager, until, now)
        registerScreenOffReceiver(appContext)
    }

    /**
     * Both the alarm and the PendingIntent itself are cancelled, so the deadline broadcast cannot
     * fire later. When nothing is scheduled, the receiver step returns early on the null field.
     */
    fun cancel(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val expirationIntent = createExpirationPendingIntent(appContext)
        alarmManager.cancel(expirationIntent)
        expirationIntent.cancel()
        cancelReminders(appContext, alarmManager)
        unregisterScreenOffReceiver(appContext)
    }

    /**
     * If PasswordManager cannot be created, all scheduling is torn down instead of relocking.
     */
    fun handleExpiration(context: Context, now: Long = System.currentTimeMillis()) {
        val appContext = context.applicationContext
        val pm = try {
            PasswordManager.create(appContext)
        } catch (_: Exception) {
            cancel(appContext)
            return
        }
        // The stored deadline may have moved later since the alarm was set; in that case the
        // alarms are set again for it and no relock happens.
        if (pm.isTemporaryUnlockActive(now)) {
            schedule(appContext, pm.getTemporaryUnlockUntil(), now)
            return
        }
        WatchTimePolicy.onWatchUnlockExpired(pm, now)
        pm.clearTemporaryUnlock()
        // An active unlock session keeps the device open, so only the temporary unlock is cleared
        // and the relock is skipped.
        if (pm.isUnlockSessionActive(now)) {
            UnlockAudit.log(appContext, UnlockAudit.Event.EXPIRE_RELOCK, "skipped parentSession")
            return
        }
        // No session remains, so the session is cleared, the expiry is logged as quota_expired and
        // a relock is requested.
        pm.clearUnlockSession()
        UnlockAudit.log(appContext, UnlockAudit.Event.EXPIRE_RELOCK, "quota_expired")
        AccessibilityRelockController.triggerRelock()
    }

    /**
     * A reminder is shown only while the timed unlock is still active and no unlock session is
     * running. An inactive unlock tears down the remaining alarms and the receiver.
     */
    fun handleReminder(context: Context, now: Long = System.currentTimeMillis()) {
        val appContext = context.applicationContext
        val pm = try {
            PasswordManager.create(appContext)
        } catch (_: Exception) {
            cancel(appContext)
            return
        }
        if (!pm.isTemporaryUnlockActive(now)) {
            cancel(appContext)
            return
        }
        if (pm.isUnlockSessionActive()) return
        UnlockStatusAnnouncer.announceTimedReminder(appContext, pm.getTemporaryUnlockUntil(), now)
    }

    /**
     * An until of zero or less means there is no timed unlock, so everything is cancelled. A
     * deadline already past is cleared without a relock and without cancelling alarms. Otherwise
     * the alarms are set again through schedule.
     */
    fun sync(context: Context, now: Long = System.currentTimeMillis()) {
        val appContext = context.applicationContext
        val pm = PasswordManager.create(appContext)
        val until = pm.getTemporaryUnlockUntil()
        if (until <= 0L) {
            cancel(appContext)
            return
        }
        if (!pm.isTemporaryUnlockActive(now)) {
            WatchTimePolicy.onWatchUnlockExpired(pm, now)
            pm.clearTemporaryUnlock()
            return
        }
        schedule(appContext, until, now)
    }

    /**
     * Example: with until at now + 10 minutes, the reminder is set for now + 7 minutes. With 3
     * minutes or less left, no reminder is set.
     */
    private fun scheduleReminder(context: Context, alarmManager: AlarmManager, until: Long, now: Long) {
        if (until - now <= THREE_MINUTES_MS) return
        val reminderAt = until - THREE_MINUTES_MS
        if (reminderAt <= now) return
        setAlarm(
            alarmManager = alarmManager,
            triggerAtMillis = reminderAt,
            pendingIntent = createReminderPendingIntent(context, REQUEST_REMINDER_THREE_MINUTES)
        )
    }

    private fun cancelReminders(context: Context, alarmManager: AlarmManager) {
        for (requestCode in reminderRequestCodesToCancel) {
            val reminderIntent = createReminderPendingIntent(context, requestCode)
            alarmManager.cancel(reminderIntent)
            reminderIntent.cancel()
        }
    }

    /**
     * The receiver is registered on the application context, and the null check keeps at most one
     * registered. If registration throws, the field stays null, so the next schedule call tries
     * again.
     */
    private fun registerScreenOffReceiver(context: Context) {
        if (screenOffReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // Only screen-off broadcasts reach the pause request; any other action returns at
                // once.
                if (intent?.action != Intent.ACTION_SCREEN_OFF) return
                val appContext = ctx.applicationContext
                QuotaPauseCoordinator.schedulePause(appContext, 1000L)
            }
        }
        val filter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        try {
            // From Android 13 a dynamic receiver must declare whether it is exported;
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                context.registerReceiver(receiver, filter)
            }
            screenOffReceiver = receiver
        } catch (_: Exception) {
            // Ignore registration failures.
        }
    }

    /**
     * The field is cleared even when unregister throws, so a later schedule registers a fresh
     * receiver.
     */
    private fun unregisterScreenOffReceiver(context: Context) {
        val receiver = screenOffReceiver ?: return
        try {
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // Ignore unregister failures.
        }
        screenOffReceiver = null
    }

    /**
     * Request code, component and action are the same on every call, so each call yields an equal
     * PendingIntent. That is how cancel finds the alarm set by schedule.
     */
    private fun createExpirationPendingIntent(context: Context): PendingIntent {
        val intent = Intent(context, ScreenStateReceiver::class.java).apply {
            action = ACTION_EXPIRE_TEMPORARY_UNLOCK
            setPackage(context.packageName)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_EXPIRE_TEMPORARY_UNLOCK,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Built the same way as the expiration intent, but with the reminder action and a request code
     * chosen by the caller, so each code maps to its own reminder.
     */
    private fun createReminderPendingIntent(context: Context, requestCode: Int): PendingIntent {
        val intent = Intent(context, ScreenStateReceiver::class.java).apply {
            action = ACTION_TEMPORARY_UNLOCK_REMINDER
            setPackage(context.packageName)
        }
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * On Android 12 and later, setting an exact alarm without permission throws, so an inexact
     * alarm is used instead, and it may fire late.
     */
    private fun setAlarm(
        alarmManager: AlarmManager,
        triggerAtMillis: Long,
        pendingIntent: PendingIntent
    ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
            return
        }
        // setExactAndAllowWhileIdle lets the alarm fire during Doze. RTC_WAKEUP compares against
        // wall-clock time, which matches the currentTimeMillis-based deadline.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerAtMillis,
                pendingIntent
            )
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }
}
