/*
 * Decides whether the lock overlay should appear and asks LockOverlayService to show or hide it by
 * sending action intents. showIfEnabled checks the PasswordManager settings and the overlay
 * permission, then clears the unlock session and starts the service. A false result means no
 * overlay was requested, and the caller decides what to do next. Permission helpers check for the
 * overlay grant and open a settings screen so the user can grant it.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.telvadex.kidtvlock.service.LockOverlayService

internal object LockOverlayCoordinator {
    private const val TAG = "TVLOCK_OVERLAY"

    /**
     * Returns true only when auto-start is on, a password exists, no temporary unlock is active,
     * overlay permission is granted and startService returned a non-null component.
     */
    fun showIfEnabled(context: Context): Boolean {
        val appContext = context.applicationContext
        val passwordManager = PasswordManager.create(appContext)
        if (
            !passwordManager.isAutoStartEnabled() ||
            !passwordManager.hasPassword() ||
            passwordManager.isTemporaryUnlockActive()
        ) {
            return false
        }
        if (!canShowOverlay(appContext)) {
            Log.w(TAG, "overlay permission unavailable; falling back to activity launch")
            return false
        }
        // This runs only after every check has passed, so an early false return leaves the unlock
        // session untouched.
        passwordManager.clearUnlockSession()

        val intent = Intent(appContext, LockOverlayService::class.java).apply {
            action = "com.telvadex.kidtvlock.action.SHOW_LOCK_OVERLAY"
        }
        return try {
            // startService returns null when no matching service is found. Thrown exceptions, such
            // as background-start restrictions on newer Android versions, are logged and reported
            // as false.
            appContext.startService(intent) != null
        } catch (error: Exception) {
            Log.w(TAG, "overlay service start failed: ${error.javaClass.simpleName}: ${error.message}")
            false
        }
    }

    /**
     * Sends the hide action with no result. A failure is only logged, so callers cannot tell
     * whether the overlay went away.
     */
    fun hide(context: Context) {
        val intent = Intent(context.applicationContext, LockOverlayService::class.java).apply {
            action = "com.telvadex.kidtvlock.action.HIDE_LOCK_OVERLAY"
        }
        try {
            context.applicationContext.startService(intent)
        } catch (error: Exception) {
            Log.w(TAG, "overlay service hide failed: ${error.javaClass.simpleName}: ${error.message}")
        }
    }

    /**
     * Before API 23 the overlay permission is granted at install, so this is always true there.
     */
    fun canShowOverlay(context: Context): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
            android.provider.Settings.canDrawOverlays(context)
    }

    /**
     * Tries three screens in order and stops at the first that starts: this package's overlay
     * permission page, then its app details page, then general settings. Before API 23 it returns
     * true without opening anything, because there is no per-app toggle to show.
     */
    fun openOverlayPermissionSettings(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        val appContext = context.applicationContext
        val overlayIntent = Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION).apply {
            data = Uri.fromParts("package", appContext.packageName, null)
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return startActivity(appContext, overlayIntent) ||
            startActivity(appContext, appDetailsIntent(appContext)) ||
            startActivity(appContext, generalSettingsIntent())
    }

    private fun appDetailsIntent(context: Context): Intent {
        return Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", context.packageName, null)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun generalSettingsIntent(): Intent {
        return Intent(android.provider.Settings.ACTION_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    private fun startActivity(context: Context, intent: Intent): Boolean {
        // Resolving first means a device without this screen yields false, and the next fallback
        // is tried instead of an ActivityNotFoundException being thrown.
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            context.startActivity(intent)
            true
        } catch (error: Exception) {
            Log.w(TAG, "open overlay settings failed: ${error.javaClass.simpleName}: ${error.message}")
            false
        }
    }
}
