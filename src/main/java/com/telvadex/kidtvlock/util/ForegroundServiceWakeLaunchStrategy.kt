package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.service.WakeLaunchForegroundService

/** A foreground service keeps the process, and so the screen-on receiver, alive in the background. */
object ForegroundServiceWakeLaunchStrategy : WakeLaunchStrategy {
    private const val TAG = "ServiceWakeLaunch"

    override fun activate(context: Context): WakeLaunchStrategyResult = try {
        context.startForegroundService(Intent(context, WakeLaunchForegroundService::class.java))
        WakeLaunchStrategyResult.ACTIVATED
    } catch (e: Exception) {
        // Android refuses to start a foreground service from the background.
        Log.w(TAG, "foreground service not started", e)
        WakeLaunchStrategyResult.FAILED
    }

    override fun deactivate(context: Context) {
        runCatching { context.stopService(Intent(context, WakeLaunchForegroundService::class.java)) }
    }
}
