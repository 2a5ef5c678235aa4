/*
 * Full-screen lock view that takes a passcode entered as D-pad direction keys, in either permanent
 * or temporary mode. Key presses go from dispatchKeyEvent to handleDirectionKey, which appends
 * direction codes to inputPassword until it reaches the current mode's length. verifyPassword then
 * checks the code, either through PasswordManager or through TemporaryPasscodeVerifier with the
 * bound shared secret. On success it calls onUnlockSuccess. On failure it bumps the failure
 * counter and shows either the attempts left or the lockout seconds. inputPassword and inputMode
 * are the shared state, and the dots are rebuilt on every mode change because the two modes can
 * differ in length.
 */
package com.telvadex.kidtvlock.ui

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.DirectionKey
import com.telvadex.kidtvlock.util.LockPasscodeMode
import com.telvadex.kidtvlock.util.PasscodeDotSlot
import com.telvadex.kidtvlock.util.PasscodeDots
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.TemporaryPasscodeVerifier

internal class LockOverlayView(
    context: Context,
    private val passwordManager: PasswordManager,
    private val onUnlockSuccess: () -> Unit,
) : FrameLayout(context) {
    private val dotsContainer: LinearLayout
    private val titleText: TextView
    private val guideHintText: TextView
    private val statusText: TextView
    private val dots = ArrayList<PasscodeDotSlot>()

    /**
     * Holds the direction codes typed so far. Its length never exceeds inputMode.length.
     */
    private val inputPassword = StringBuilder()
    private var inputMode = LockPasscodeMode.PERMANENT

    /**
     * The views must be found before updateModeUi runs, because it writes to them.
     * checkLockoutStatus shows any lockout that is still running as soon as the view appears.
     * Focusability lets the view receive the remote's key events.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fragment_lock_screen, this, true)
        dotsContainer = findViewById(R.id.dots_container)
        titleText = findViewById(R.id.title_text)
        guideHintText = findViewById(R.id.guide_hint_text)
        statusText = findViewById(R.id.status_text)

        updateModeUi(rebuildDots = true)
        checkLockoutStatus()
        isFocusable = true
        isFocusableInTouchMode = true
    }

    /**
     * Every key except power is consumed, including up and other non-down events, so no key
     * reaches whatever is behind the overlay. The result of handleDirectionKey is ignored, so even
     * unmapped keys are swallowed. Power keys return false so the system still handles them.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return true
        if (isPowerKey(event.keyCode)) return false
        handleDirectionKey(event.keyCode)
        return true
    }

    private fun isPowerKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_POWER || keyCode == KeyEvent.KEYCODE_TV_POWER
    }

    private fun handleDirectionKey(keyCode: Int): Boolean {
        // Center and Enter are checked before the lockout test, so the mode can be switched even
        // while locked out.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
            switchInputMode()
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return handleBackKey()
        }
        // During a lockout, direction keys are dropped, but Back can still delete digits because
        // it is handled above.
        if (passwordManager.isLockedOut()) return true

        val direction = DirectionKey.fromKeyCode(keyCode) ?: return false
        // Once the input is full, verifyPassword runs. A failed check clears the input, while a
        // successful one leaves it as typed.
        if (inputPassword.length < inputMode.length) {
            inputPassword.append(direction.code)
            updateDots()
            if (inputPassword.length == inputMode.length) {
                verifyPassword()
            }
        }
        return true
    }

    /**
     * Back deletes the last digit. On empty input in temporary mode it returns to permanent mode,
     * and on empty input in permanent mode it changes nothing.
     */
    private fun handleBackKey(): Boolean {
        if (inputPassword.isNotEmpty()) {
            inputPassword.deleteCharAt(inputPassword.lastIndex)
            statusText.text = ""
            updateDots()
        } else if (inputMode == LockPasscodeMode.TEMPORARY) {
            inputMode = LockPasscodeMode.PERMANENT
            statusText.text = ""
            updateModeUi(rebuildDots = true)
        }
        // 返回键始终被消费。
        return true
    }

    /**
     * The input is cleared because the new mode may need a different number of digits, and partial
     * input would not carry over.
     */
    private fun switchInputMode() {
        inputMode = inputMode.toggle()
        inputPassword.clear()
        statusText.text = ""
        updateModeUi(rebuildDots = true)
    }

    private fun updateModeUi(rebuildDots: Boolean) {
        titleText.setText(
            if (inputMode == LockPasscodeMode.PERMANENT) R.string.enter_password
            else R.string.enter_temporary_password,
        )
        guideHintText.setText(
            if (inputMode == LockPasscodeMode.PERMANENT) R.string.switch_to_temporary_password_hint
            else R.string.switch_to_permanent_password_hint,
        )
        if (rebuildDots) setupDots()
        updateDots()
    }

    private fun setupDots() {
        PasscodeDots.populate(dotsContainer, inputMode.length, dots)
    }

    private fun updateDots() {
        PasscodeDots.render(dots, inputPassword, inputMode.displayMode)
    }

    private fun verifyPassword() {
        // A temporary code that fails falls through to the shared failure path below, so wrong
        // temporary codes count toward lockout just as permanent ones do.
        val verified = when (inputMode) {
            LockPasscodeMode.PERMANENT -> {
                passwordManager.verifyPassword(inputPassword.toString())
            }
            LockPasscodeMode.TEMPORARY -> {
                val binding = passwordManager.getTemporaryUnlockBinding()
                // With no binding, the code cannot be checked. The input is reset without counting
                // a failed attempt.
                if (binding == null) {
                    statusText.text = context.getString(R.string.temporary_unlock_unbound)
                    resetInput()
                    return
                }
                val match = TemporaryPasscodeVerifier.verify(
                    sharedSecret = binding.sharedSecret,
                    nowMs = System.currentTimeMillis(),
                    inputPassword = inputPassword.toString(),
                )
                if (match != null) {
                    passwordManager.resetFailedAttempts()
                    // The unlock lasts as long as the matched code's purpose allows. Returning
                    // here skips the shared success path, which would otherwise reset the failed
                    // attempts a second time.
                    passwordManager.grantTemporaryUnlock(match.purpose.grantDurationMs)
                    statusText.text = ""
                    onUnlockSuccess()
                    return
                } else {
                    false
                }
            }
        }

        if (verified) {
            passwordManager.resetFailedAttempts()
            statusText.text = ""
            onUnlockSuccess()
        } else {
            // incrementFailedAttempts returns the new count. The input is cleared before the
            // lockout check so the dots empty whether or not a lockout began.
            val failCount = passwordManager.incrementFailedAttempts()
            resetInput()
            if (passwordManager.isLockedOut()) {
                val lockoutSec = passwordManager.getRemainingLockoutSeconds()
                // lockoutSec both picks the plural form and fills in the number shown.
                statusText.text = resources.getQuantityString(R.plurals.locked_out, lockoutSec, lockoutSec)
            } else {
                // For example, a failCount of 2 shows 3 remaining.
                val remaining = PasswordManager.MAX_FAILED_ATTEMPTS - failCount
                statusText.text = resources.getQuantityString(R.plurals.password_wrong, remaining, remaining)
            }
        }
    }

    /**
     * Called only from init. Later lockout messages are set by verifyPassword.
     */
    private fun checkLockoutStatus() {
        statusText.text = if (passwordManager.isLockedOut()) {
            val lockoutSec = passwordManager.getRemainingLockoutSeconds()
            resources.getQuantityString(R.plurals.locked_out, lockoutSec, lockoutSec)
        } else {
            ""
        }
    }

    private fun resetInput() {
        inputPassword.clear()
        updateDots()
    }
}
