/*
 * Shows a TV lock screen where the passcode is typed with D-pad direction keys and shown as dots.
 * Centre or Enter switches between permanent and temporary passcode modes. Back deletes a key,
 * leaves temporary mode, or cancels. Once the input reaches the mode's length it is checked
 * against PasswordManager or, in temporary mode, against the bound shared secret through
 * TemporaryPasscodeVerifier. A wrong entry counts a failed attempt, shakes the dots, then clears
 * them, and may start a lockout countdown. Key handling is gated by the shared inputPassword,
 * inputMode and isErrorAnimating state, and lockout is re-read from PasswordManager when the view
 * is created and on every resume.
 */
package com.telvadex.kidtvlock.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.CountDownTimer
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.DirectionKey
import com.telvadex.kidtvlock.util.LockPasscodeMode
import com.telvadex.kidtvlock.util.PasscodeDotSlot
import com.telvadex.kidtvlock.util.PasscodeDots
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.TemporaryPasscodeVerifier
import com.telvadex.kidtvlock.util.disableDefaultFocusHighlight

/**
 * Lock screen fragment with password input.
 */
class LockScreenFragment : Fragment() {

    companion object {
        /**
         * Length of the shake in milliseconds; key input stays blocked for this long after a wrong
         * passcode.
         */
        private const val ERROR_SHAKE_DURATION = 320L
    }

    private lateinit var dotsContainer: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var guideHintText: TextView
    private lateinit var statusText: TextView

    /**
     * Dot slots created by PasscodeDots.populate, sized to inputMode.length and rebuilt whenever
     * the mode UI is redrawn with updateDots = true.
     */
    private val dots = mutableListOf<PasscodeDotSlot>()
    /**
     * Holds one direction code per accepted key press and never grows past inputMode.length.
     */
    private val inputPassword = StringBuilder()
    private var inputMode = LockPasscodeMode.PERMANENT
    /**
     * True from the start of the shake until onAnimationEnd, so key handling, back and mode
     * switching are ignored meanwhile.
     */
    private var isErrorAnimating = false
    private var errorAnimator: ObjectAnimator? = null
    private lateinit var passwordManager: PasswordManager
    private var lockoutTimer: CountDownTimer? = null

    /** Callback when correct password is entered */
    var onUnlockSuccess: (() -> Unit)? = null

    /** Callback when a temporary passcode is accepted. Falls back to [onUnlockSuccess]. */
    var onTemporaryUnlockSuccess: (() -> Unit)? = null

    /** Callback when cancel is requested */
    var onCancelRequested: (() -> Unit)? = null

    /** Whether the temporary passcode flow is available for this caller. */
    var allowTemporaryPasscode: Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_lock_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must be assigned before checkLockoutStatus below and before onResume, because both query
        // it.
        passwordManager = PasswordManager.create(requireContext())

        dotsContainer = view.findViewById(R.id.dots_container)
        titleText = view.findViewById(R.id.title_text)
        guideHintText = view.findViewById(R.id.guide_hint_text)
        statusText = view.findViewById(R.id.status_text)

        // Also forces PERMANENT mode when allowTemporaryPasscode is false, so that flag should be
        // set before the view is created.
        updateModeUi(updateDots = true)
        checkLockoutStatus()

        // The root view takes focus itself so that its key listener receives D-pad events.
        view.isFocusableInTouchMode = true
        view.disableDefaultFocusHighlight()
        view.requestFocus()

        // Only key-down events are handled; key-up returns false and passes on unconsumed.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                handleKeyInput(keyCode)
            } else {
                false
            }
        }
    }

    override fun onDestroyView() {
        // Cancelling the animator and timer here stops their callbacks from updating views after
        // the view is gone.
        errorAnimator?.cancel()
        errorAnimator = null
        lockoutTimer?.cancel()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        view?.requestFocus()
        // Re-checks lockout on return, restarting the countdown from the remaining time
        // PasswordManager reports.
        checkLockoutStatus()
    }

    private fun checkLockoutStatus() {
        if (passwordManager.isLockedOut()) {
            startLockoutTimer()
        } else {
            statusText.text = ""
        }
    }

    private fun startLockoutTimer() {
        lockoutTimer?.cancel()
        // The countdown is rebuilt from the stored remaining seconds, e.g. 30 seconds becomes
        // 30000 ms with one tick per second.
        val millisUntilFinished = passwordManager.getRemainingLockoutSeconds() * 1000L
        lockoutTimer = object : CountDownTimer(millisUntilFinished, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so 29600 ms remaining shows as 29 seconds.
                val seconds = (millisUntilFinished / 1000).toInt()
                statusText.text = resources.getQuantityString(R.plurals.locked_out, seconds, seconds)
            }

            override fun onFinish() {
                // Clears the failed-attempt count when the lockout ends, so the next mistake
                // starts a fresh count.
                passwordManager.resetFailedAttempts()
                statusText.text = ""
            }
        }.start()
    }

    /**
     * Mode switching and Back are checked before the lockout and animation checks, so they still
     * work while locked out; each does its own animation check.
     */
    private fun handleKeyInput(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER -> {
                switchInputMode()
                return true
            }

            KeyEvent.KEYCODE_BACK -> {
                return handleBackKey()
            }
        }

        // Block input if locked out
        if (passwordManager.isLockedOut()) {
            return true
        }

        // Block input during error animation
        if (isErrorAnimating) {
            return true
        }

        val direction = DirectionKey.fromKeyCode(keyCode)
        if (direction != null) {
            // Presses made after the input is full are consumed but ignored; verification runs
            // exactly once, when the length first reaches the mode's length.
            if (inputPassword.length < inputMode.length) {
                inputPassword.append(direction.code)
                updateDots()

                if (inputPassword.length == inputMode.length) {
                    verifyPassword()
                }
            }
            return true
        }

        // Keys that are not directions return false so the system can handle them.
        return false
    }

    /**
     * Back is checked in a fixed order: first delete the last key, then leave temporary mode, and
     * only then request cancel.
     */
    private fun handleBackKey(): Boolean {
        if (isErrorAnimating) {
            return true
        }
        // If there's input, delete last character
        if (inputPassword.isNotEmpty()) {
            inputPassword.deleteCharAt(inputPassword.length - 1)
            statusText.text = ""
            updateDots()
            return true
        }

        if (inputMode == LockPasscodeMode.TEMPORARY) {
            inputMode = LockPasscodeMode.PERMANENT
            statusText.text = ""
            updateModeUi(updateDots = true)
            return true
        }

        // Otherwise, cancel
        onCancelRequested?.invoke()
        return true
    }

    private fun setupDots() {
        PasscodeDots.populate(dotsContainer, inputMode.length, dots)
    }

    private fun updateDots() {
        PasscodeDots.render(dots, inputPassword, inputMode.displayMode)
    }

    private fun switchInputMode() {
        if (isErrorAnimating) {
            return
        }
        if (!allowTemporaryPasscode) {
            return
        }
        // Input is cleared on toggle because the new mode may use a different length and dot
        // rendering.
        inputMode = inputMode.toggle()

        inputPassword.clear()
        statusText.text = ""
        updateModeUi(updateDots = true)
    }

    private fun updateModeUi(updateDots: Boolean) {
        // Stops the screen from staying in temporary mode when the caller does not allow it.
        if (!allowTemporaryPasscode && inputMode == LockPasscodeMode.TEMPORARY) {
            inputMode = LockPasscodeMode.PERMANENT
        }
        titleText.setText(
            if (inputMode == LockPasscodeMode.PERMANENT) {
                R.string.enter_password
            } else {
                R.string.enter_temporary_password
            }
        )
        // The switch hint is shown only when switching modes is possible; otherwise it is blanked.
        if (allowTemporaryPasscode) {
            guideHintText.setText(
                if (inputMode == LockPasscodeMode.PERMANENT) {
                    R.string.switch_to_temporary_password_hint
                } else {
                    R.string.switch_to_permanent_password_hint
                }
            )
        } else {
            guideHintText.text = ""
        }
        // setupDots rebuilds the slots for the current mode's length; the final call then draws
        // the current input into them.
        if (updateDots) {
            setupDots()
        }
        this.updateDots()
    }

    private fun verifyPassword() {
        when (inputMode) {
            LockPasscodeMode.PERMANENT -> {
                val password = inputPassword.toString()
                if (passwordManager.verifyPassword(password)) {
                    passwordManager.resetFailedAttempts()
                    statusText.text = ""
                    onUnlockSuccess?.invoke()
                    return
                }
            }

            LockPasscodeMode.TEMPORARY -> {
                // With no binding there is no shared secret to check against, so the input is
                // cleared and no failed attempt is counted.
                val binding = passwordManager.getTemporaryUnlockBinding()
                if (binding == null) {
                    statusText.text = getString(R.string.temporary_unlock_unbound)
                    resetInput()
                    return
                }

                // The verifier gets the current time along with the secret and the input; a
                // non-null match carries the purpose that sets how long the unlock lasts.
                val match = TemporaryPasscodeVerifier.verify(
                    binding.sharedSecret,
                    System.currentTimeMillis(),
                    inputPassword.toString()
                )

                // On success the temporary grant is recorded before the callback runs, and
                // onUnlockSuccess is used when no temporary callback is set.
                if (match != null) {
                    passwordManager.resetFailedAttempts()
                    passwordManager.grantTemporaryUnlock(match.purpose.grantDurationMs)
                    statusText.text = ""
                    (onTemporaryUnlockSuccess ?: onUnlockSuccess)?.invoke()
                    return
                }
            }
        }

        // Password wrong
        handleFailedAttempt()
    }

    private fun handleFailedAttempt() {
        // The returned value is the attempt count after this failure, which the remaining-tries
        // message below uses.
        val attempts = passwordManager.incrementFailedAttempts()
        // The shake clears the input only when it ends, so the filled dots stay visible while they
        // shake.
        shakeDotsThenClearInput()

        if (passwordManager.isLockedOut()) {
            startLockoutTimer()
        } else {
            // Worked example: after the third failure, attempts is 3, so the message reports 2
            // tries left.
            val remaining = PasswordManager.MAX_FAILED_ATTEMPTS - attempts
            statusText.text =
                resources.getQuantityString(R.plurals.password_wrong, remaining, remaining)
        }
    }

    private fun shakeDotsThenClearInput() {
        isErrorAnimating = true
        // A 14 dp offset converted to pixels, e.g. 28 px at density 2.0; the keyframes then shrink
        // to 75% and 40% of it before settling at 0.
        val shakeDistance = 14f * resources.displayMetrics.density
        // A running shake is cancelled first so that two animators never move the container at
        // once.
        errorAnimator?.cancel()
        errorAnimator = ObjectAnimator.ofFloat(
            dotsContainer,
            View.TRANSLATION_X,
            0f,
            -shakeDistance,
            shakeDistance,
            -shakeDistance * 0.75f,
            shakeDistance * 0.75f,
            -shakeDistance * 0.4f,
            shakeDistance * 0.4f,
            0f
        ).apply {
            duration = ERROR_SHAKE_DURATION
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) = Unit

                override fun onAnimationEnd(animation: Animator) {
                    isErrorAnimating = false
                    errorAnimator = null
                    // If the fragment has been detached, views and resources are no longer
                    // touched; only the flags are reset.
                    if (!isAdded) {
                        return
                    }
                    dotsContainer.translationX = 0f
                    inputPassword.clear()
                    updateDots()
                }

                override fun onAnimationCancel(animation: Animator) = Unit

                override fun onAnimationRepeat(animation: Animator) = Unit
            })
            start()
        }
    }

    /**
     * Reset input state.
     */
    fun resetInput() {
        // Clears only the typed keys and dots; the status text and mode are left as they are.
        inputPassword.clear()
        updateDots()
    }
}
