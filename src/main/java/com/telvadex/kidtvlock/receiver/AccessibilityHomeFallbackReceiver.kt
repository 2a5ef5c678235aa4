/*
 * Handles a broadcast that turns the accessibility home fallback on or off. The boolean extra goes
 * to the provisioner, and for ordered broadcasts the outcome returns to the sender as a numeric
 * code with the result name, then it is logged.
 */
package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.util.AccessibilityHomeFallbackProvisioner

class AccessibilityHomeFallbackReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != AccessibilityHomeFallbackProvisioner.ACTION_SET_ACCESSIBILITY_HOME_FALLBACK) {
            return
        }

        // A missing extra reads as false, so a broadcast without it asks for the fallback to be
        // disabled.
        val result = AccessibilityHomeFallbackProvisioner.provision(
            context,
            intent.getBooleanExtra(
                AccessibilityHomeFallbackProvisioner.EXTRA_ENABLED,
                false
            )
        )
        // Result code and data are set only for ordered broadcasts, because only those carry a
        // result back to the sender.
        if (isOrderedBroadcast) {
            resultCode = when (result) {
                AccessibilityHomeFallbackProvisioner.Result.ENABLED -> RESULT_ENABLED
                AccessibilityHomeFallbackProvisioner.Result.DISABLED -> RESULT_DISABLED
            }
            resultData = result.name
        }
        Log.i(TAG, "Accessibility home fallback provision result=$result")
    }

    companion object {
        private const val TAG = "AccessibilityHomeFallbackReceiver"
        const val RESULT_ENABLED = 1
        const val RESULT_DISABLED = 2
    }
}
