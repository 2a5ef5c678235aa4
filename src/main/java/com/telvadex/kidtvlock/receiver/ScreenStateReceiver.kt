package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.telvadex.kidtvlock.util.TemporaryUnlockRelockScheduler
import com.telvadex.kidtvlock.util.WakeLaunchCoordinator

/**
 * The timed-unlock alarms (expiry and reminder) and, registered at run time by the wake-launch
 * strategies, screen-on, which shows the lock again.
 */
class ScreenStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            TemporaryUnlockRelockScheduler.ACTION_EXPIRE_TEMPORARY_UNLOCK ->
                TemporaryUnlockRelockScheduler.handleExpiration(context)
            TemporaryUnlockRelockScheduler.ACTION_TEMPORARY_UNLOCK_REMINDER ->
                TemporaryUnlockRelockScheduler.handleReminder(context)
            Intent.ACTION_SCREEN_ON -> WakeLaunchCoordinator.launchMainActivityIfEnabled(context)
        }
    }
}
