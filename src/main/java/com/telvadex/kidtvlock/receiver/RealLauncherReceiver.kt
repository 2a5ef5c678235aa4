/*
 * Handles a broadcast naming the real launcher component. The "component" string extra goes to the
 * provisioner, and an ordered-broadcast sender gets code 1 (saved) or 2 (invalid component) with
 * the result name. The event is then written to both the system log and the diagnostic log.
 */
package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.util.RealLauncherProvisioner
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs

class RealLauncherReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != RealLauncherProvisioner.ACTION_SET_REAL_LAUNCHER) {
            return
        }

        val result = RealLauncherProvisioner.provision(
            context = context,
            component = intent.getStringExtra("component")
        )
        if (isOrderedBroadcast) {
            resultCode = when (result) {
                RealLauncherProvisioner.Result.SAVED -> RESULT_SAVED
                RealLauncherProvisioner.Result.INVALID_COMPONENT -> RESULT_INVALID_COMPONENT
            }
            resultData = result.name
        }
        Log.i(TAG, "Real launcher provision result=$result")
        // The extra is read again here so the diagnostic entry records the raw request, showing
        // none when it was absent.
        DiagnosticLogs.logInfo(
            TAG,
            "event=PROVISION_REAL_LAUNCHER result=$result component=${intent.getStringExtra("component") ?: "none"}"
        )
    }

    companion object {
        private const val TAG = "RealLauncherReceiver"
        const val RESULT_SAVED = 1
        const val RESULT_INVALID_COMPONENT = 2
    }
}
