/*
 * Downloads an update APK through the system DownloadManager and stores its id in private
 * preferences as the one pending download. When a completion arrives for that id, it checks the
 * download succeeded and opens the package installer. enqueueDownload must run first, or
 * handleDownloadComplete finds no matching id and does nothing. queryDownloadProgress reads status
 * and byte counts for any id. On Android O and later, installing needs the unknown-sources
 * permission: callers check it with needsInstallPermission and open its settings screen with
 * createUnknownSourcesSettingsIntent, while promptInstall quietly gives up without it.
 */
package com.telvadex.kidtvlock.util

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import com.telvadex.kidtvlock.R

object AppUpdateInstaller {
    /**
     * Preferences hold a single id, so each new enqueue replaces the previous one, and only the
     * most recent download leads to an install prompt.
     */
    private const val PREFS_NAME = "kidtvlock_update_prefs"
    private const val KEY_PENDING_DOWNLOAD_ID = "pending_download_id"

    data class DownloadProgress(
        val status: Int,
        val bytesDownloaded: Long,
        val bytesTotal: Long
    ) {
        /**
         * Null while the total size is unknown or zero. Integer division truncates, so 1 of 3
         * bytes gives 33, and 512 of 2048 gives 25. The cap at 100 covers a byte count above the
         * reported total.
         */
        val percent: Int? get() {
            if (bytesTotal <= 0) {
                return null
            }
            return ((bytesDownloaded * 100) / bytesTotal).toInt().coerceAtMost(100)
        }
    }

    /**
     * Returns the download id, or null when the service is unavailable or enqueue throws; the id
     * is stored only after a successful enqueue.
     */
    fun enqueueDownload(context: Context, updateInfo: AppUpdateInfo): Long? {
        val appContext = context.applicationContext
        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return null
        val request = DownloadManager.Request(Uri.parse(updateInfo.downloadUrl)).apply {
            setMimeType(APK_MIME_TYPE)
            setAllowedOverMetered(true)
            setAllowedOverRoaming(true)
            // Keeps the system notification visible while downloading and after it completes.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setTitle(
                appContext.getString(
                    R.string.update_download_title,
                    updateInfo.latestVersionName
                )
            )
            setDescription(appContext.getString(R.string.update_download_description))
            // The file goes in this app's external files directory under Downloads, named from the
            // cleaned version, so "2.1 beta" becomes kidtvlock-2.1_beta.apk.
            setDestinationInExternalFilesDir(
                appContext,
                Environment.DIRECTORY_DOWNLOADS,
                "kidtvlock-${sanitizeVersionName(updateInfo.latestVersionName)}.apk"
            )
        }
        return try {
            val downloadId = downloadManager.enqueue(request)
            // The id is persisted so that a later handleDownloadComplete call, possibly in a new
            // process, can match it.
            pendingPrefs(appContext).edit().putLong(KEY_PENDING_DOWNLOAD_ID, downloadId).apply()
            downloadId
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Acts only on the stored pending id and returns silently at every failure point; on success
     * it hands the file's URI to promptInstall and ignores that call's result.
     */
    fun handleDownloadComplete(context: Context, downloadId: Long) {
        val appContext = context.applicationContext
        val prefs = pendingPrefs(appContext)
        // With nothing stored, the default -1 is used for the comparison.
        if (downloadId != prefs.getLong(KEY_PENDING_DOWNLOAD_ID, -1L)) {
            return
        }
        // The id is cleared before the status is checked, so a repeated completion for the same id
        // stops at the comparison above, even if this download failed.
        prefs.edit().remove(KEY_PENDING_DOWNLOAD_ID).apply()

        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return
        val query = DownloadManager.Query().setFilterById(downloadId)
        val success = try {
            // use is inline, so the return inside the lambda leaves handleDownloadComplete itself,
            // and the cursor is still closed; a null cursor also returns.
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    return
                }
                val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                cursor.getInt(statusColumn) == DownloadManager.STATUS_SUCCESSFUL
            } ?: return
        } catch (_: Exception) {
            return
        }
        if (!success) {
            return
        }

        // A null URI or an exception ends the handling without prompting.
        val uri = try {
            downloadManager.getUriForDownloadedFile(downloadId)
        } catch (_: Exception) {
            null
        } ?: return
        promptInstall(appContext, uri)
    }

    /**
     * Returns null when the service is missing, the id has no row, or the query throws; the cursor
     * is closed by use in every case.
     */
    fun queryDownloadProgress(context: Context, downloadId: Long): DownloadProgress? {
        val appContext = context.applicationContext
        val downloadManager = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            ?: return null
        val query = DownloadManager.Query().setFilterById(downloadId)
        return try {
            downloadManager.query(query)?.use { cursor ->
                if (!cursor.moveToFirst()) {
                    // Non-local return from queryDownloadProgress, not just from the lambda.
                    return null
                }
                val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                val bytesSoFarColumn =
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalColumn =
                    cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                DownloadProgress(
                    status = cursor.getInt(statusColumn),
                    bytesDownloaded = cursor.getLong(bytesSoFarColumn),
                    bytesTotal = cursor.getLong(totalColumn)
                )
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Always false before Android O, because the check is skipped there.
     */
    fun needsInstallPermission(context: Context): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Null before Android O. From O on, the package: URI opens the unknown-sources setting for
     * this app.
     */
    fun createUnknownSourcesSettingsIntent(context: Context): Intent? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null
        }
        return Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
            data = Uri.parse("package:${context.packageName}")
        }
    }

    /**
     * Returns false when install permission is missing, no activity resolves the intent, or
     * starting it throws; true only after startActivity succeeds.
     */
    private fun promptInstall(context: Context, fileUri: Uri): Boolean {
        if (needsInstallPermission(context)) {
            return false
        }
        val installIntent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(fileUri, APK_MIME_TYPE)
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI that DownloadManager returned.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return try {
            if (installIntent.resolveActivity(context.packageManager) != null) {
                context.startActivity(installIntent)
                true
            } else {
                false
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Replaces every character other than letters, digits, dot, underscore or hyphen with an
     * underscore, so "1.0 rc/2" becomes "1.0_rc_2". Spaces are replaced too, so the result is
     * blank only for empty input, which becomes "latest".
     */
    private fun sanitizeVersionName(value: String): String {
        return value.replace(Regex("[^A-Za-z0-9._-]"), "_")
            .ifBlank { "latest" }
    }

    private fun pendingPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Shared by the download request and the install intent.
     */
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"
}
