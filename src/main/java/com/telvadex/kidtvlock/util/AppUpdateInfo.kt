/*
 * Holds the newest version name, its APK download URL and optional release notes.
 */
package com.telvadex.kidtvlock.util

data class AppUpdateInfo(
    val latestVersionName: String,
    val downloadUrl: String,
    val releaseNotes: String?
)
