/*
 * Stores the diagnostic window end time and a random device ID in app-private SharedPreferences,
 * as the DiagWindowStore used by the manager.
 */
package com.telvadex.kidtvlock.util.diaglog

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

internal class DiagnosticLogPrefs(context: Context) : DiagWindowStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getOrCreateDeviceId(): String {
        prefs.getString(KEY_DEVICE_ID, null)?.let { return it }
        val deviceId = UUID.randomUUID().toString()
        // apply() writes asynchronously, but SharedPreferences returns the new ID to later reads
        // in this process at once.
        prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply()
        return deviceId
    }

    override fun getLogUntil(): Long =
        prefs.getLong(KEY_LOG_UNTIL, 0L)

    override fun setLogUntil(until: Long) {
        prefs.edit().putLong(KEY_LOG_UNTIL, until).apply()
    }

    override fun clearLogWindow() {
        prefs.edit().remove(KEY_LOG_UNTIL).apply()
    }

    private companion object {
        const val PREFS_NAME = "kidtvlock_diag_prefs"
        const val KEY_DEVICE_ID = "diag_device_id"
        const val KEY_LOG_UNTIL = "diag_log_until"
    }
}
