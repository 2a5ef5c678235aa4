/*
 * Handles a broadcast that sets the app's initial password. The "password" string extra goes to
 * the provisioner, which reports it as provisioned, already configured or invalid. For ordered
 * broadcasts, that outcome returns to the sender as code 1, 2 or 3 with the result name.
 */
package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.util.InitialPasswordProvisioner

class InitialPasswordReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != InitialPasswordProvisioner.ACTION_SET_INITIAL_PASSWORD) {
            return
        }

        val result = InitialPasswordProvisioner.provision(
            context = context,
            password = intent.getStringExtra("password")
        )
        // Only an ordered broadcast can carry a result back, so code and data are set just in that
        // case.
        if (isOrderedBroadcast) {
            resultCode = when (result) {
                InitialPasswordProvisioner.Result.PROVISIONED -> RESULT_PROVISIONED
                InitialPasswordProvisioner.Result.ALREADY_CONFIGURED -> RESULT_ALREADY_CONFIGURED
                InitialPasswordProvisioner.Result.INVALID_PASSWORD -> RESULT_INVALID_PASSWORD
            }
            resultData = result.name
        }
        // Only the outcome is logged; the password itself never reaches the log.
        Log.i(TAG, "Initial password provision result=$result")
    }

    companion object {
        private const val TAG = "InitialPasswordReceiver"
        const val RESULT_PROVISIONED = 1
        const val RESULT_ALREADY_CONFIGURED = 2
        const val RESULT_INVALID_PASSWORD = 3
    }
}
