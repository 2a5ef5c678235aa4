package com.telvadex.kidtvlock.util

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.util.Log

/** Device-owner state, which keeps the app from being uninstalled while it lasts. */
object DeviceOwnerMode {
    private const val TAG = "DeviceOwnerMode"

    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    /** Gives up device ownership; true only when the app was owner and no longer is. */
    fun releaseDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(DevicePolicyManager::class.java) ?: return false
        if (!dpm.isDeviceOwnerApp(context.packageName)) return false
        return try {
            @Suppress("DEPRECATION")
            dpm.clearDeviceOwnerApp(context.packageName)
            !dpm.isDeviceOwnerApp(context.packageName)
        } catch (e: Exception) {
            Log.w(TAG, "clearDeviceOwnerApp failed", e)
            false
        }
    }
}
