/*
 * Serves two requests about saved home recovery info: a save action hands six string extras to the
 * provisioner, and a get action reads the stored info back. Each handler maps the provisioner's
 * outcome to a numeric result code and result data for an ordered-broadcast sender, then logs the
 * outcome. Save and get reuse the codes 1 to 3 with different meanings, so a caller reads a code
 * only against the action it sent.
 */
package com.telvadex.kidtvlock.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.telvadex.kidtvlock.util.HomeRecoveryProvisioner

/**
 * Receives home recovery info save/get requests.
 *
 * Results:
 * - SAVE: 1=saved, 2=no_useful_data, 3=invalid_data
 * - GET: 1=has_info, 2=no_info, 3=failed
 */
class HomeRecoveryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, an intent without an action, or any action other than the two below is
        // ignored.
        val action = intent?.action ?: return

        when (action) {
            HomeRecoveryProvisioner.ACTION_SAVE_HOME_RECOVERY_INFO -> {
                handleSave(context, intent)
            }
            HomeRecoveryProvisioner.ACTION_GET_HOME_RECOVERY_INFO -> {
                handleGet(context)
            }
        }
    }

    private fun handleSave(context: Context, intent: Intent) {
        // Each absent extra arrives here as null, and the provisioner decides whether the set is
        // useful or valid.
        val data = HomeRecoveryProvisioner.save(
            context = context,
            homeComponent = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_ORIGINAL_HOME_COMPONENT),
            packageName = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_ORIGINAL_HOME_PACKAGE),
            disabledVendorPackage = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_DISABLED_VENDOR_PACKAGE),
            realLauncherComponent = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_REAL_LAUNCHER_COMPONENT),
            savedAt = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_SAVED_AT),
            installerVersion = intent.getStringExtra(HomeRecoveryProvisioner.EXTRA_INSTALLER_VERSION)
        )

        if (isOrderedBroadcast) {
            resultCode = when (data) {
                HomeRecoveryProvisioner.SaveResult.SAVED -> RESULT_SAVE_SAVED
                HomeRecoveryProvisioner.SaveResult.NO_USEFUL_DATA -> RESULT_SAVE_NO_USEFUL_DATA
                HomeRecoveryProvisioner.SaveResult.INVALID_DATA -> RESULT_SAVE_INVALID_DATA
            }
            resultData = data.name
        }

        Log.i(TAG, "Home recovery save result=$data")
    }

    private fun handleGet(context: Context) {
        // A read exception is logged and turned into Failed, so an ordered sender still gets code
        // 3 instead of the exception escaping onReceive.
        val info = try {
            HomeRecoveryProvisioner.get(context)
        } catch (e: Exception) {
            Log.w(TAG, "Home recovery read failed", e)
            HomeRecoveryProvisioner.GetResult.Failed
        }

        if (isOrderedBroadcast) {
            when (info) {
                is HomeRecoveryProvisioner.GetResult.HasInfo -> {
                    resultCode = RESULT_GET_HAS_INFO
                    // Only this branch returns the stored info itself; the other two outcomes send
                    // their class name as data.
                    resultData = info.data
                }
                HomeRecoveryProvisioner.GetResult.NoInfo -> {
                    resultCode = RESULT_GET_NO_INFO
                    resultData = HomeRecoveryProvisioner.GetResult.NoInfo::class.java.simpleName
                }
                HomeRecoveryProvisioner.GetResult.Failed -> {
                    resultCode = RESULT_GET_FAILED
                    resultData = HomeRecoveryProvisioner.GetResult.Failed::class.java.simpleName
                }
            }
        }

        // Only the outcome's class name is logged, never the recovery info carried by HasInfo.
        Log.i(TAG, "Home recovery get result=${info::class.java.simpleName}")
    }

    companion object {
        private const val TAG = "HomeRecoveryReceiver"

        const val RESULT_SAVE_SAVED = 1
        const val RESULT_SAVE_NO_USEFUL_DATA = 2
        const val RESULT_SAVE_INVALID_DATA = 3

        const val RESULT_GET_HAS_INFO = 1
        const val RESULT_GET_NO_INFO = 2
        const val RESULT_GET_FAILED = 3
    }
}
