package com.telvadex.kidtvlock.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build

/** Runtime permissions asked at start: notifications, which the wake-launch service shows. */
object StartupPermissionManager {
    fun missingPermissions(activity: Activity): Array<String> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return emptyArray()
        return arrayOf(Manifest.permission.POST_NOTIFICATIONS)
            .filter { activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
            .toTypedArray()
    }
}
