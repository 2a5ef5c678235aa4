/*
 * Collects a six-symbol passcode from remote direction keys and takes it through up to three
 * steps: checking the stored passcode, taking a new one, and confirming it. Key events on the root
 * view go to handleKeyInput, which appends each direction's code to inputPassword, redraws the
 * dots and calls processPassword once the sixth symbol arrives. processPassword moves between
 * steps, saves through PasswordManager, or reports back through the callback properties.
 * skipVerification must be set before onViewCreated, because that is where it picks the first
 * step. A wrong current passcode shakes the dots and clears the input when the shake ends, and
 * each step change fades the dots and prompt out and back in.
 */
package com.telvadex.kidtvlock.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.DirectionKey
import com.telvadex.kidtvlock.util.LockPasscodeMode
import com.telvadex.kidtvlock.util.PasscodeDotSlot
import com.telvadex.kidtvlock.util.PasscodeDots
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.disableDefaultFocusHighlight

/**
 * Change Password Fragment - used for changing passcodes
 * Step 1: verify current passcode (or skip verification if already authorized)
 * Step 2: enter new passcode
 * Step 3: confirm new passcode
 */
class ChangePasswordFragment : Fragment() {

    /**
     * Called when Back is pressed with no symbols typed.
     */
    var onCancel: (() -> Unit)? = null
    /**
     * Called after the confirmed passcode is saved; the fragment does not close itself.
     */
    var onPasswordChanged: (() -> Unit)? = null
    /**
     * If true, skip the "verify current password" step.
     */
    var skipVerification = false
    /**
     * If true, fragment only verifies current password.
     * After success, calls onVerified and does not enter new-password steps.
     */
    var verifyOnly = false
    /**
     * Called instead of moving on to ENTER_NEW when verifyOnly is set and the current passcode
     * matches.
     */
    var onVerified: (() -> Unit)? = null

    private lateinit var rootLayout: LinearLayout
    private lateinit var dotsContainer: LinearLayout
    private lateinit var instructionText: TextView
    private lateinit var hintText: TextView

    private lateinit var passwordManager: PasswordManager

    enum class Step {
        VERIFY_CURRENT,
        ENTER_NEW,
        CONFIRM_NEW
    }

    /**
     * Set in onViewCreated from skipVerification; after that only processPassword changes it.
     */
    private lateinit var step: Step
    /**
     * Holds the ENTER_NEW entry until CONFIRM_NEW compares against it; cleared on a mismatch.
     */
    private var newPassword: String? = null
    /**
     * Slot views filled by PasscodeDots.populate; render draws inputPassword onto them.
     */
    private val dots: MutableList<PasscodeDotSlot> = mutableListOf()
    /**
     * Symbols typed for the current step, never more than PASSWORD_LENGTH; cleared on each step
     * change and after a failed check.
     */
    private val inputPassword = StringBuilder()
    private var errorAnimator: ObjectAnimator? = null
    private var isAnimating = false
    /**
     * True while the shake runs, so direction keys can't add symbols to the rejected entry before
     * it is cleared.
     */
    private var isErrorAnimating = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        passwordManager = PasswordManager.create(requireContext())

        rootLayout = view.findViewById(R.id.root_layout)
        dotsContainer = view.findViewById(R.id.dots_container)
        instructionText = view.findViewById(R.id.instruction_text)
        hintText = view.findViewById(R.id.hint_text)

        // For example, with skipVerification true the user goes straight to choosing a new
        // passcode.
        step = if (skipVerification) Step.ENTER_NEW else Step.VERIFY_CURRENT

        setupDots()
        updateInstructionText()
        applyTheme()

        // The root view takes key focus so remote key presses reach the listener below.
        view.isFocusableInTouchMode = true
        view.disableDefaultFocusHighlight()
        view.requestFocus()
        view.setOnKeyListener(
            View.OnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Only key-down events are handled; key-up returns false and passes through.
                    return@OnKeyListener handleKeyInput(keyCode)
                }
                false
            }
        )
    }

    override fun onResume() {
        super.onResume()
        // Focus is taken again on return so key presses keep reaching the listener.
        view?.requestFocus()
    }

    private fun applyTheme() {
        rootLayout.setBackgroundResource(R.drawable.tv_screen_background)
        instructionText.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.tv_text_primary)
        )
        hintText.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.tv_text_secondary)
        )
    }

    private fun handleKeyInput(keyCode: Int): Boolean {
        // Back is always consumed, even during the shake: it deletes the last symbol, or cancels
        // when nothing is typed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inputPassword.length > 0) {
                inputPassword.deleteCharAt(inputPassword.length - 1)
                updateDots()
            } else {
                onCancel?.invoke()
            }
            return true
        }

        if (isErrorAnimating) {
            return true
        }

        // Keys that aren't directions return false so the system can still handle them.
        val direction = DirectionKey.fromKeyCode(keyCode) ?: return false

        // With five symbols typed, the sixth reaches PASSWORD_LENGTH and triggers processPassword;
        // while the input stays full, extra direction keys are consumed and dropped.
        if (inputPassword.length < PASSWORD_LENGTH) {
            inputPassword.append(direction.code)
            updateDots()
            if (inputPassword.length == PASSWORD_LENGTH) {
                processPassword()
            }
        }
        return true
    }

    private fun processPassword() {
        when (step) {
            Step.VERIFY_CURRENT -> {
                if (passwordManager.verifyPassword(inputPassword.toString())) {
                    // The input is left full here, so later direction keys are dropped.
                    if (verifyOnly) {
                        onVerified?.invoke()
                        return
                    }
                    step = Step.ENTER_NEW
                    inputPassword.clear()
                    updateDots()
                    updateInstruction()
                } else {
                    shakeDotsThenClearInput()
                }
            }

            Step.ENTER_NEW -> {
                // Any six-symbol entry is accepted here and kept only in memory until it is
                // confirmed.
                newPassword = inputPassword.toString()
                step = Step.CONFIRM_NEW
                inputPassword.clear()
                updateDots()
                updateInstruction()
            }

            Step.CONFIRM_NEW -> {
                if (inputPassword.toString() == newPassword) {
                    // The input stays full and the step stays CONFIRM_NEW, so later keys are
                    // dropped until the host reacts to onPasswordChanged.
                    passwordManager.savePassword(inputPassword.toString())
                    onPasswordChanged?.invoke()
                } else {
                    // Passwords don't match; reset to ENTER_NEW
                    instructionText.text = getString(R.string.password_mismatch)
                    // Going back to ENTER_NEW means both entries must be typed again.
                    step = Step.ENTER_NEW
                    newPassword = null
                    inputPassword.clear()
                    updateDots()

                    // The mismatch message stays for 2000 ms before updateInstruction fades in the
                    // ENTER_NEW prompt; the isAdded check stops it once the fragment is gone.
                    view?.postDelayed(
                        Runnable {
                            if (!isAdded) return@Runnable
                            updateInstruction()
                        },
                        2000
                    )
                }
            }
        }
    }

    private fun setupDots() {
        // Creates PASSWORD_LENGTH slots inside dotsContainer and records them in dots.
        PasscodeDots.populate(dotsContainer, PASSWORD_LENGTH, dots)
    }

    private fun rebuildDots() {
        PasscodeDots.populate(dotsContainer, PASSWORD_LENGTH, dots)
        // Keys typed while the prompt changed are shown again on the new dots.
        updateDots()
    }

    /**
     * Shakes dotsContainer sideways with shrinking swings, then clears the input; direction keys
     * stay blocked until the shake ends.
     */
    private fun shakeDotsThenClearInput() {
        isErrorAnimating = true
        val density = resources.displayMetrics.density
        // At density 2.0 the swings are 28, 21 and 11.2 px each way, then back to 0.
        val shakeDistance = 14f * density
        // Any earlier shake is stopped before the new one starts.
        errorAnimator?.cancel()
        val animator =
            ObjectAnimator.ofFloat(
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
                addListener(
                    object : Animator.AnimatorListener {
                        override fun onAnimationStart(animation: Animator) = Unit
                        override fun onAnimationRepeat(animation: Animator) = Unit
                        override fun onAnimationCancel(animation: Animator) = Unit

                        // Android calls onAnimationEnd after a cancel too, so the flags reset even
                        // when onDestroyView stops the shake; the views are touched only while the
                        // fragment is still added.
                        override fun onAnimationEnd(animation: Animator) {
                            isErrorAnimating = false
                            errorAnimator = null
                            if (!isAdded) return

                            // Resetting the offset covers a shake stopped partway through a swing.
                            dotsContainer.translationX = 0f
                            inputPassword.clear()
                            updateDots()
                        }
                    }
                )
            }
        animator.start()
        errorAnimator = animator
    }

    private fun updateDots() {
        // Dots are drawn in the display mode of LockPasscodeMode.PERMANENT.
        PasscodeDots.render(dots, inputPassword, LockPasscodeMode.PERMANENT.displayMode)
    }

    private fun updateInstruction() {
        animateContentTransition()
    }

    /**
     * Dots and prompt fade out over 150 ms, half of ANIMATION_DURATION, change, then fade back in
     * over another 150 ms. The dots are rebuilt at the midpoint, and symbols typed during the fade
     * are drawn again on the new slots.
     */
    private fun animateContentTransition() {
        isAnimating = true
        dotsContainer
            .animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION / 2)
            .withEndAction(
                Runnable {
                    if (!isAdded) return@Runnable
                    rebuildDots()
                    dotsContainer.animate().alpha(1f).setDuration(ANIMATION_DURATION / 2).start()
                }
            )
            .start()

        instructionText
            .animate()
            .alpha(0f)
            .setDuration(ANIMATION_DURATION / 2)
            .withEndAction(
                Runnable {
                    if (!isAdded) return@Runnable
                    updateInstructionText()
                    instructionText
                        .animate()
                        .alpha(1f)
                        .setDuration(ANIMATION_DURATION / 2)
                        .withEndAction(
                            Runnable {
                                isAnimating = false
                            }
                        )
                        .start()
                }
            )
            .start()
    }

    private fun updateInstructionText() {
        instructionText.text = when (step) {
            Step.VERIFY_CURRENT -> getString(R.string.enter_current_password)
            Step.ENTER_NEW -> getString(R.string.enter_new_password)
            Step.CONFIRM_NEW -> getString(R.string.confirm_new_password)
        }
    }

    override fun onDestroyView() {
        // The shake is stopped so it won't run on after the view is gone; its end listener still
        // resets the flags.
        errorAnimator?.cancel()
        errorAnimator = null
        super.onDestroyView()
    }

    companion object {
        /**
         * Six symbols per entry; 300 ms for a full fade out and in; 320 ms for the shake.
         */
        private const val PASSWORD_LENGTH = 6
        private const val ANIMATION_DURATION = 300L
        private const val ERROR_SHAKE_DURATION = 320L
    }
}
