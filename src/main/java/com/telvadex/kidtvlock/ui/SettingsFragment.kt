/*
 * Shows the auto-start settings screen in one of two layouts, chosen by isSetupMode when the view
 * is created. In normal mode a focused button opens the system auto-start settings through
 * AutoStartSettingsNavigator, shows a toast when that fails, and Back goes to onBack. In setup
 * mode the button and hints are hidden, the panel is restyled, and the fragment advances at once
 * through completeSetup, which fires onNext at most once per instance. The host must set
 * isSetupMode, onBack and onNext before the view is created, because onViewCreated reads them
 * immediately.
 */
package com.telvadex.kidtvlock.ui

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.AutoStartSettingsNavigator
import com.telvadex.kidtvlock.util.TvToast
import com.telvadex.kidtvlock.util.bindTvFocusScale

class SettingsFragment : Fragment() {

    var onBack: (() -> Unit)? = null
    var onNext: (() -> Unit)? = null

    /**
     * Read only in onViewCreated and handleKeyInput, so changing it after the view exists does not
     * rebuild the layout.
     */
    var isSetupMode = false

    private lateinit var titleText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var openSettingsButton: Button
    private lateinit var hintText: TextView
    private lateinit var setupHintText: TextView
    private lateinit var settingsPanel: ViewGroup
    /**
     * Guard that keeps onNext from firing twice, whether completeSetup runs from
     * configureSetupMode, a key press or an outside call.
     */
    private var hasCompletedSetup = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleText = view.findViewById(R.id.title_text)
        descriptionText = view.findViewById(R.id.auto_start_description)
        openSettingsButton = view.findViewById(R.id.open_settings_button)
        hintText = view.findViewById(R.id.hint_text)
        setupHintText = view.findViewById(R.id.setup_hint_text)
        settingsPanel = view.findViewById(R.id.settings_panel)

        // The button is bound here in both modes, even though setup mode hides it afterwards.
        openSettingsButton.bindTvFocusScale()

        if (isSetupMode) {
            configureSetupMode()
        } else {
            configureNormalMode()
        }

        // Making the root focusable lets its key listener see D-pad and Back events when no child
        // holds focus.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Only ACTION_DOWN is handled, so the matching ACTION_UP returns false and is not
        // consumed.
        view.setOnKeyListener { _, keyCode, keyEvent ->
            keyEvent.action == KeyEvent.ACTION_DOWN && handleKeyInput(keyCode)
        }

        requestPrimaryFocus()
    }

    /**
     * Restores focus to the button each time the fragment resumes, not only on the first layout.
     */
    override fun onResume() {
        super.onResume()
        requestPrimaryFocus()
    }

    private fun configureNormalMode() {
        titleText.setText(R.string.settings_title)
        descriptionText.setText(R.string.auto_start_settings_description)
        openSettingsButton.visibility = View.VISIBLE
        openSettingsButton.setText(R.string.auto_start_open_settings)
        openSettingsButton.setOnClickListener { openAutoStartSettings() }
        setupHintText.visibility = View.GONE
        hintText.visibility = View.VISIBLE
    }

    private fun configureSetupMode() {
        titleText.setText(R.string.auto_start_setup_title)
        descriptionText.setText(R.string.default_home_setup_description)
        openSettingsButton.visibility = View.GONE
        // The click listener is set even though the button is gone, so a later visibility change
        // would still route to completeSetup.
        openSettingsButton.setOnClickListener { completeSetup() }
        hintText.visibility = View.GONE
        setupHintText.visibility = View.GONE
        settingsPanel.background = null
        settingsPanel.setPadding(0, 0, 0, 0)
        // Converts 400 dp to pixels, so at density 2.0 the panel becomes 800 px wide.
        val widthPx = (400 * resources.displayMetrics.density).toInt()
        settingsPanel.layoutParams = settingsPanel.layoutParams.apply {
            width = widthPx
        }
        // Runs during onViewCreated, so onNext must already be assigned or this one-time advance
        // is lost.
        completeSetup()
    }

    fun completeSetup() {
        if (hasCompletedSetup) return
        hasCompletedSetup = true
        onNext?.invoke()
    }

    private fun handleKeyInput(keyCode: Int): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (isSetupMode && openSettingsButton.isFocused) {
                    completeSetup()
                    return true
                }
                if (!isSetupMode && openSettingsButton.isFocused) {
                    openAutoStartSettings()
                    return true
                }
            }

            // In setup mode Back falls through to return false, leaving it to the host or system.
            KeyEvent.KEYCODE_BACK -> {
                if (!isSetupMode) {
                    onBack?.invoke()
                    return true
                }
            }
        }
        return false
    }

    fun openAutoStartSettings() {
        // openBestEffort reports whether a settings screen could be opened, and a false result
        // shows an unavailable message instead.
        if (!AutoStartSettingsNavigator.INSTANCE.openBestEffort(requireContext())) {
            TvToast.show(requireContext(), R.string.auto_start_settings_unavailable, Toast.LENGTH_SHORT)
        }
    }

    private fun requestPrimaryFocus() {
        if (openSettingsButton.visibility == View.VISIBLE) {
            openSettingsButton.requestFocus()
        }
    }
}
