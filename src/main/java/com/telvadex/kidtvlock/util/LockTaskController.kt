package com.telvadex.kidtvlock.util

import android.app.Activity
import android.app.ActivityManager
import android.util.Log
import java.util.Collections
import java.util.WeakHashMap

/**
 * Pins the lock's task while a gate shows and unpins it before the desktop is launched. Each host
 * is pinned at most once, so enter and exit are both safe to call again.
 */
object LockTaskController {
    private const val TAG = "LockTaskController"

    interface LockTaskHost {
        fun startLockTask()
        fun stopLockTask()
    }

    private val pinnedHosts = Collections.newSetFromMap(WeakHashMap<LockTaskHost, Boolean>())

    fun enter(activity: Activity, host: LockTaskHost) {
        if (!pinnedHosts.add(host)) return
        val activityManager = activity.getSystemService(ActivityManager::class.java)
        // A task pinned already (by an earlier instance) is kept as it is.
        if (activityManager?.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE) return
        try {
            host.startLockTask()
        } catch (e: Exception) {
            pinnedHosts.remove(host)
            Log.w(TAG, "startLockTask failed", e)
        }
    }

    fun exit(host: LockTaskHost) {
        if (!pinnedHosts.remove(host)) return
        try {
            host.stopLockTask()
        } catch (e: Exception) {
            Log.w(TAG, "stopLockTask failed", e)
        }
    }
}
