/*
 * Holds the saved original home launcher plus an optional vendor package, real launcher, save time
 * and installer version.
 */
package com.telvadex.kidtvlock.util

import android.content.ComponentName

data class HomeRecoveryInfo(
    val originalHomeComponent: ComponentName,
    val originalHomePackage: String,
    val disabledVendorPackage: String?,
    val realLauncherComponent: ComponentName?,
    val savedAt: String?,
    val installerVersion: String?
)
