package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.util.Log

/** Starts the saved real launcher as a new task. */
object LauncherNavigator {
    private const val TAG = "LauncherNavigator"

    /**
     * The saved component is started as a HOME activity, else its package's launch intent. When
     * asked, a started launcher opens a parent unlock session. Returns whether it started.
     */
    fun launchOriginalLauncher(context: Context, markSession: Boolean): Boolean {
        val passwordManager = PasswordManager.create(context)
        val intent = passwordManager.getOriginalLauncherComponent()
            ?.let { Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setComponent(it) }
            ?: passwordManager.getOriginalLauncher()?.let { context.packageManager.getLaunchIntentForPackage(it) }
            ?: return false
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            if (markSession) passwordManager.markUnlockSessionActive()
            true
        } catch (e: Exception) {
            Log.w(TAG, "launch of ${intent.component} failed", e)
            false
        }
    }
}
