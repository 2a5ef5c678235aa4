/*
 * Handles a broadcast that sets the restricted allowed packages. The whole "packages" extra goes
 * to the provisioner as one string, and the provisioner judges it. An ordered-broadcast sender
 * gets code 1 (saved) or 2 (invalid packages) with the result name.
 */
package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.util.RestrictedAppsProvisioner

class RestrictedAppsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != RestrictedAppsProvisioner.ACTION_SET_RESTRICTED_ALLOWED_PACKAGES) {
            return
        }

        val result = RestrictedAppsProvisioner.provision(
            context = context,
            allowedPackages = intent.getStringExtra("packages")
        )
        // Result code and data are set only for ordered broadcasts, since only those carry a
        // result back to the sender.
        if (isOrderedBroadcast) {
            resultCode = when (result) {
                RestrictedAppsProvisioner.Result.SAVED -> RESULT_SAVED
                RestrictedAppsProvisioner.Result.INVALID_PACKAGES -> RESULT_INVALID_PACKAGES
            }
            resultData = result.name
        }
        Log.i(TAG, "Restricted apps provision result=$result")
    }

    companion object {
        private const val TAG = "RestrictedAppsReceiver"
        const val RESULT_SAVED = 1
        const val RESULT_INVALID_PACKAGES = 2
    }
}
