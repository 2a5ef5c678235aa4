/*
 * Opens the system Accessibility settings screen, falling back to the general Settings screen if
 * that cannot be opened. openBestEffort tries each action in order through openIntent, stops at
 * the first launch that succeeds, and returns a log of every attempt with the result.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.content.Intent
import android.provider.Settings

/**
 * Helper to open Accessibility settings with best-effort fallbacks.
 */
object AccessibilitySettingsNavigator {

    data class OpenResult(val opened: Boolean, val detail: String)

    private fun openIntent(context: Context, intent: Intent): Pair<Boolean, String> {
        /**
         * Needed so startActivity works from a Context that is not an Activity.
         */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        /**
         * An unresolvable intent would make startActivity throw, so it is reported as no-resolver
         * instead.
         */
        return if (intent.resolveActivity(context.packageManager) != null) {
            try {
                context.startActivity(intent)
                Pair(true, "ok")
            } catch (e: Exception) {
                Pair(false, "${e.javaClass.simpleName}:${e.message}")
            }
        } else {
            Pair(false, "no-resolver")
        }
    }

    fun openBestEffort(context: Context): OpenResult {
        val attempts = listOf(
            Settings.ACTION_ACCESSIBILITY_SETTINGS,
            Settings.ACTION_SETTINGS,
        )

        val detail = StringBuilder()

        for (action in attempts) {
            val (opened, message) = openIntent(context, Intent(action))
            if (detail.isNotEmpty()) detail.append("; ")
            // Example detail after a fallback:
            // "android.settings.ACCESSIBILITY_SETTINGS=>no-resolver;
            // android.settings.SETTINGS=>ok".
            detail.append("$action=>$message")
            if (opened) {
                return OpenResult(opened = true, detail = detail.toString())
            }
        }

        return OpenResult(opened = false, detail = detail.toString())
    }
}
