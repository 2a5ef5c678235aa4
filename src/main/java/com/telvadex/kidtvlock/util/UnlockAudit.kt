/*
 * Writes one info line per unlock event to both logcat and DiagnosticLogs under the tag
 * KidTvLockUnlock, for example "event=EXPIRE_RELOCK pkg=<package> quota_expired". A null context
 * leaves pkg empty, and an empty detail drops the trailing text.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.util.Log

import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs

object UnlockAudit {

    enum class Event {
        PERMANENT_PASSWORD,
        PERMANENT_VERIFIED_SETTINGS,
        TEMPORARY_PASSCODE,
        WATCH_SESSION,
        LAUNCH_DESKTOP,
        SETTINGS_CANCEL_TO_DESKTOP,
        SETTINGS_CANCEL_STAY_LOCKED,
        EXPIRE_RELOCK,
        LOCKED_ESCAPE_RELOCK
    }

    private const val TAG = "KidTvLockUnlock"

    fun log(context: Context? = null, event: Event, detail: String = "") {
        val pkg = context?.packageName.orEmpty()
        val message = if (detail.isEmpty()) {
            "event=$event pkg=$pkg"
        } else {
            "event=$event pkg=$pkg $detail"
        }
        Log.i(TAG, message)
        DiagnosticLogs.logInfo(TAG, message)
    }
}
