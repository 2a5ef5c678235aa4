/*
 * Asks a remote endpoint whether a newer app version exists, off the main thread, and reports the
 * result on the main looper. checkForUpdate runs the fetch through runAsync, turns any exception
 * into null, and passes the result to one of two callbacks through dispatchToMainThread.
 * fetchUpdate sends a GET with short timeouts and hands the body to parseResponse, which accepts
 * only a strictly newer version. The three internal hooks are shared mutable state, and
 * resetTestOverrides puts back their defaults.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

object AppUpdateChecker {

    private const val VERSION_CHECK_URL = "https://updates.example/version_check"
    private const val CONNECT_TIMEOUT_MS = 1_200
    private const val READ_TIMEOUT_MS = 1_500

    // Replaceable hooks so tests can run the check synchronously.
    internal var runAsync: (() -> Unit) -> Unit = { block ->
        thread(name = "tvlock-version-check") { block() }
    }
    internal var dispatchToMainThread: (() -> Unit) -> Unit = { block ->
        Handler(Looper.getMainLooper()).post(block)
    }
    internal var fetchUpdateOverride: ((Context) -> AppUpdateInfo?)? = null

    fun checkForUpdate(
        context: Context,
        onNoUpdateOrUnavailable: () -> Unit,
        onUpdateAvailable: (AppUpdateInfo) -> Unit
    ) {
        // The background block captures the application context rather than the caller's context.
        val appContext = context.applicationContext
        runAsync {
            val updateInfo = try {
                if (fetchUpdateOverride != null) {
                    fetchUpdateOverride?.invoke(appContext)
                } else {
                    fetchUpdate(appContext)
                }
            } catch (_: Exception) {
                null
            }

            // Null covers every failure: network errors, a non-200 status, malformed JSON, missing
            // fields, or a version that is not newer. All of these reach onNoUpdateOrUnavailable.
            dispatchToMainThread {
                if (updateInfo == null) {
                    onNoUpdateOrUnavailable()
                } else {
                    onUpdateAvailable(updateInfo)
                }
            }
        }
    }

    internal fun fetchUpdate(context: Context): AppUpdateInfo? {
        val currentVersionName = context.packageManager
            .getPackageInfo(context.packageName, 0)
            .versionName
            .orEmpty()
        val url = buildRequestUrl(context, currentVersionName)
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return null

        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "TVLock/$currentVersionName")

            // Reading responseCode sends the request; the 1.2 s connect limit and the 1.5 s read
            // limit bound how long the background thread waits.
            val responseCode = connection.responseCode
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parseResponse(body, currentVersionName)
        } catch (_: Exception) {
            null
        } finally {
            // Runs on every path, including the early return on a non-200 status.
            connection.disconnect()
        }
    }

    internal fun buildRequestUrl(context: Context, currentVersionName: String): String {
        return Uri.parse(VERSION_CHECK_URL)
            .buildUpon()
            .appendQueryParameter("package_name", context.packageName)
            .appendQueryParameter("version_name", currentVersionName)
            .appendQueryParameter("platform", "android_tv")
            .build()
            .toString()
    }

    internal fun parseResponse(body: String, currentVersionName: String): AppUpdateInfo? {
        val root = JSONObject(body)
        // A missing or non-integer code reads as -1, so the check continues only on an explicit
        // code 0.
        if (root.optInt("code", -1) != 0) {
            return null
        }

        val data = root.optJSONObject("data") ?: return null
        val latestVersionName = data.optString("latest_version_name").trim()
        val downloadUrl = data.optString("download_url").trim()
        val releaseNotes = data.optString("release_notes").trim().ifBlank { null }

        if (latestVersionName.isBlank() || downloadUrl.isBlank()) {
            return null
        }

        // An equal version also gives null. compareVersionNames returns 0 when either name cannot
        // be parsed, so an unparseable name never produces an update.
        if (compareVersionNames(latestVersionName, currentVersionName) <= 0) {
            return null
        }

        return AppUpdateInfo(
            latestVersionName = latestVersionName,
            downloadUrl = downloadUrl,
            releaseNotes = releaseNotes
        )
    }

    /**
     * Compares the names part by part as numbers, padding the shorter one with zeros. For example,
     * "1.2" vs "1.2.0" gives 0, and "1.10" vs "1.9" is positive because 10 > 9.
     */
    internal fun compareVersionNames(left: String, right: String): Int {
        val leftParts = parseVersionParts(left) ?: return 0
        val rightParts = parseVersionParts(right) ?: return 0
        val maxSize = maxOf(leftParts.size, rightParts.size)

        for (index in 0 until maxSize) {
            val leftValue = leftParts.getOrElse(index) { 0 }
            val rightValue = rightParts.getOrElse(index) { 0 }
            if (leftValue != rightValue) {
                return leftValue.compareTo(rightValue)
            }
        }

        return 0
    }

    private fun parseVersionParts(value: String): List<Int>? {
        // Trims whitespace and strips one leading v or V. Any part that is not a plain integer,
        // such as "2-beta" or the empty part in "1..2", makes the whole name unparseable.
        val normalized = value.trim().removePrefix("v").removePrefix("V")
        if (normalized.isBlank()) {
            return null
        }

        val parts = normalized.split('.')
        if (parts.isEmpty()) {
            return null
        }

        return parts.map { part ->
            part.toIntOrNull() ?: return null
        }
    }

    internal fun resetTestOverrides() {
        runAsync = { block -> thread(name = "tvlock-version-check") { block() } }
        dispatchToMainThread = { block -> Handler(Looper.getMainLooper()).post(block) }
        fetchUpdateOverride = null
    }
}
