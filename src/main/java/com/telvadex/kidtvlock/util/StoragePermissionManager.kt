package com.telvadex.kidtvlock.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

/** The storage permissions the settings backup on external storage needs. */
object StoragePermissionManager {
    private val permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
    )

    fun missingPermissions(context: Context): Array<String> =
        permissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }.toTypedArray()

    fun hasAllPermissions(context: Context): Boolean = missingPermissions(context).isEmpty()
}
