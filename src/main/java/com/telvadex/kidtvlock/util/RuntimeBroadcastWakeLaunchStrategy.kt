package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.telvadex.kidtvlock.receiver.ScreenStateReceiver

/** Screen-on can only be received by a receiver registered at run time; it lives with the process. */
object RuntimeBroadcastWakeLaunchStrategy : WakeLaunchStrategy {
    private const val TAG = "RuntimeWakeLaunch"
    @Volatile
    private var receiver: ScreenStateReceiver? = null

    @Synchronized
    override fun activate(context: Context): WakeLaunchStrategyResult {
        if (receiver != null) return WakeLaunchStrategyResult.ACTIVATED
        val created = ScreenStateReceiver()
        return try {
            context.applicationContext.registerReceiver(
                created,
                IntentFilter(Intent.ACTION_SCREEN_ON),
                Context.RECEIVER_NOT_EXPORTED
            )
            receiver = created
            WakeLaunchStrategyResult.ACTIVATED
        } catch (e: Exception) {
            Log.w(TAG, "screen-on receiver not registered", e)
            WakeLaunchStrategyResult.FAILED
        }
    }

    @Synchronized
    override fun deactivate(context: Context) {
        val registered = receiver ?: return
        receiver = null
        runCatching { context.applicationContext.unregisterReceiver(registered) }
    }
}
