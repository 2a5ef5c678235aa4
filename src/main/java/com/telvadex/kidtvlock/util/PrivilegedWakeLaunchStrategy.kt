package com.telvadex.kidtvlock.util

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.telvadex.kidtvlock.MainActivity
import com.telvadex.kidtvlock.receiver.DeviceAdminReceiver

/**
 * As device owner the lock is made the persistent HOME activity, so every wake and Home press
 * comes back to it. Without that privilege: UNSUPPORTED.
 */
object PrivilegedWakeLaunchStrategy : WakeLaunchStrategy {
    private const val TAG = "PrivilegedWakeLaunch"

    override fun activate(context: Context): WakeLaunchStrategyResult {
        if (!DeviceOwnerMode.isDeviceOwner(context)) return WakeLaunchStrategyResult.UNSUPPORTED
        val filter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        return try {
            context.getSystemService(DevicePolicyManager::class.java).addPersistentPreferredActivity(
                ComponentName(context, DeviceAdminReceiver::class.java),
                filter,
                ComponentName(context, MainActivity::class.java)
            )
            WakeLaunchStrategyResult.ACTIVATED
        } catch (e: Exception) {
            Log.w(TAG, "persistent home not set", e)
            WakeLaunchStrategyResult.FAILED
        }
    }

    override fun deactivate(context: Context) {
        if (!DeviceOwnerMode.isDeviceOwner(context)) return
        runCatching {
            context.getSystemService(DevicePolicyManager::class.java).clearPackagePersistentPreferredActivities(
                ComponentName(context, DeviceAdminReceiver::class.java),
                context.packageName
            )
        }
    }
}
