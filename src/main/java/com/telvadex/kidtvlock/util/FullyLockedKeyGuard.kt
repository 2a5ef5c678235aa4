/*
 * Swallows HOME and APP_SWITCH key events while the device is fully locked: a password is set and
 * no temporary unlock or unlock session is active. The first key press also starts
 * ForceLockEnforcer. A true result means the event was consumed.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.view.KeyEvent

object FullyLockedKeyGuard {
    fun handleKeyEvent(context: Context, event: KeyEvent?): Boolean {
        if (event == null || !isEscapeNavigationKey(event.keyCode)) {
            return false
        }
        if (!isFullyLocked(context)) {
            return false
        }
        // Only the first key down triggers enforcement, so holding the key or releasing it does
        // not start it again, though those events are still consumed.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            ForceLockEnforcer.enforce(context, "key_guard:${keyName(event.keyCode)}")
        }
        return true
    }

    private fun isEscapeNavigationKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_HOME ||
            keyCode == KeyEvent.KEYCODE_APP_SWITCH
    }

    private fun isFullyLocked(context: Context): Boolean {
        val passwordManager = try {
            PasswordManager.create(context)
        } catch (_: Exception) {
            // If the password manager cannot be created, the device is treated as unlocked and the
            // key passes through.
            return false
        }
        if (!passwordManager.hasPassword()) {
            return false
        }
        if (passwordManager.isTemporaryUnlockActive()) {
            return false
        }
        return !passwordManager.isUnlockSessionActive()
    }

    /**
     * Builds the reason text for the enforcer log, for example "key_guard:HOME".
     */
    private fun keyName(keyCode: Int): String {
        return when (keyCode) {
            KeyEvent.KEYCODE_HOME -> "HOME"
            KeyEvent.KEYCODE_APP_SWITCH -> "APP_SWITCH"
            else -> keyCode.toString()
        }
    }
}
