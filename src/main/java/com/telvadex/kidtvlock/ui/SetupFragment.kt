/*
 * Collects a new passcode of PASSWORD_LENGTH direction keys and asks for it twice before saving
 * it. Key presses build inputPassword, and each change redraws the dot row through PasscodeDots. A
 * full first entry moves to the confirm step. A full matching second entry is saved through
 * PasswordManager and then signals onSetupComplete. A mismatch resets both steps and shows an
 * error message for two seconds before the normal instruction returns.
 */
package com.telvadex.kidtvlock.ui

import android.os.Bundle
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
import com.telvadex.kidtvlock.util.disableDefaultFocusHighlight

class SetupFragment : Fragment() {
    private lateinit var passwordManager: PasswordManager

    private lateinit var dotsContainer: LinearLayout
    private lateinit var instructionText: TextView

    /**
     * Holds the digits of the current step only and is cleared when the step changes or a mismatch
     * occurs.
     */
    private val inputPassword = StringBuilder()
    /**
     * Keeps the completed first entry so it can be compared with the confirm step, and is null
     * while the first step is active.
     */
    private var firstPassword: String? = null
    private var isConfirmStep = false
    private val dots = mutableListOf<PasscodeDotSlot>()
    var onSetupComplete: (() -> Unit)? = null

    companion object {
        private const val PASSWORD_LENGTH = 6
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_setup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        passwordManager = PasswordManager.create(requireContext())
        dotsContainer = view.findViewById(R.id.dots_container)
        instructionText = view.findViewById(R.id.instruction_text)

        setupDots()
        updateInstruction()

        view.isFocusableInTouchMode = true
        view.disableDefaultFocusHighlight()
        view.requestFocus()
        // Only key-down events reach handleKeyInput, so a key is counted once per press.
        view.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                handleKeyInput(keyCode)
            } else false
        }
    }

    override fun onResume() {
        super.onResume()
        view?.requestFocus()
    }

    private fun setupDots() {
        PasscodeDots.populate(dotsContainer, PASSWORD_LENGTH, dots)
    }

    private fun handleKeyInput(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // Back removes the last entered key, and on an empty entry it returns false so
                // Back is not swallowed here.
                if (inputPassword.isNotEmpty()) {
                    inputPassword.deleteCharAt(inputPassword.lastIndex)
                    updateDots()
                    return true
                }
            }
            else -> {
                // Keys that DirectionKey cannot map give null and fall through to return false.
                val directionKey = DirectionKey.fromKeyCode(keyCode)
                if (directionKey != null) {
                    // Once the entry is full, further direction keys are still consumed but not
                    // appended.
                    if (inputPassword.length < PASSWORD_LENGTH) {
                        inputPassword.append(directionKey.code)
                        updateDots()

                        // Checking the length right after appending lets the step finish on the
                        // last key without a separate confirm press.
                        if (inputPassword.length == PASSWORD_LENGTH) {
                            processPassword()
                        }
                    }
                    return true
                }
            }
        }
        return false
    }

    private fun processPassword() {
        if (!isConfirmStep) {
            firstPassword = inputPassword.toString()
            isConfirmStep = true
            inputPassword.clear()
            updateDots()
            updateInstruction()
        } else {
            if (inputPassword.toString() == firstPassword) {
                passwordManager.savePassword(inputPassword.toString())
                // The password is saved before onSetupComplete runs, so the host can rely on it
                // being stored.
                onSetupComplete?.invoke()
            } else {
                instructionText.text = getString(R.string.password_mismatch)
                isConfirmStep = false
                firstPassword = null
                inputPassword.clear()
                updateDots()

                // The mismatch message stays for 2000 ms, and the isAdded check skips the update
                // if the fragment was detached in that time, because getString needs an attached
                // fragment.
                view?.postDelayed({
                    if (!isAdded) return@postDelayed
                    updateInstruction()
                }, 2000)
            }
        }
    }

    private fun updateDots() {
        // Always draws in the PERMANENT mode's display style, whatever lock mode is configured
        // elsewhere.
        PasscodeDots.render(dots, inputPassword, LockPasscodeMode.PERMANENT.displayMode)
    }

    private fun updateInstruction() {
        instructionText.text = getString(
            if (isConfirmStep) R.string.confirm_password else R.string.set_password
        )
    }
}
