/*
 * Shows the TV lock's setup guide screen. It picks set-up or change-password texts and shows
 * buttons for accessibility settings, advanced settings and releasing device-owner uninstall
 * protection. QR codes are rendered off the main thread, and three generation counters, one per
 * QR, decide whether a posted result still applies once the view or overlay has changed. The
 * advanced-settings overlay owns a local server that lives only while the overlay is shown. Back
 * presses, BACK key-ups and clicks outside the QR cards close overlays, and D-pad LEFT presses on
 * the main buttons count towards a diagnostic-logging gesture.
 */
package com.telvadex.kidtvlock.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.AccessibilityRelockController
import com.telvadex.kidtvlock.util.AccessibilitySettingsNavigator
import com.telvadex.kidtvlock.util.AdvancedSettingsLocalServer
import com.telvadex.kidtvlock.util.DeviceOwnerMode
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.QrCodeBitmapFactory
import com.telvadex.kidtvlock.util.TemporaryUnlockBindingPayloadBuilder
import com.telvadex.kidtvlock.util.TvToast
import com.telvadex.kidtvlock.util.UmengAnalytics
import com.telvadex.kidtvlock.util.bindTvFocusScale
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import kotlin.concurrent.thread

class GuideFragment : Fragment() {
    private lateinit var passwordManager: PasswordManager
    /**
     * Incremented before each temporary-unlock QR load and in onDestroyView; a worker whose
     * captured value no longer matches throws its bitmap away.
     */
    private var qrLoadGeneration = 0
    /**
     * Same guard as qrLoadGeneration, but for the help-overlay QR.
     */
    private var helpQrLoadGeneration = 0
    /**
     * Counts consecutive D-pad LEFT key-ups across all protected views; any other key-up resets it
     * to zero, and it is reset again when the gesture fires.
     */
    private var diagnosticLeftPressCount = 0
    private var debugTemporaryUnlockDownPressCount = 0
    /**
     * Non-null only between a successful start in showAdvancedSettingsOverlay and the next
     * hideAdvancedSettingsOverlay or onDestroyView, which stop it.
     */
    private var advancedSettingsServer: AdvancedSettingsLocalServer? = null
    /**
     * Also incremented on hide, so a QR still rendering after the overlay closed is not shown when
     * the overlay is reopened.
     */
    private var advancedSettingsQrGeneration = 0
    /**
     * Set by the host; when it is null, clicking the action button has no further effect here.
     */
    var onActionClicked: (() -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_guide, container, false)
    }

    override fun onDestroyView() {
        // Incrementing all three counters makes every QR worker still running drop its result,
        // because its posted block compares against the new value.
        qrLoadGeneration++
        helpQrLoadGeneration++
        advancedSettingsQrGeneration++
        advancedSettingsServer?.stop()
        advancedSettingsServer = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Whether the accessibility service is enabled can change in system settings while the
        // screen is away, so both button states are recomputed on every resume, not only in
        // onViewCreated.
        view?.findViewById<Button>(R.id.btn_accessibility_settings)?.let(::updateAccessibilitySettingsButton)
        view?.findViewById<Button>(R.id.btn_advanced_settings)?.let(::updateAdvancedSettingsButton)
        view?.findViewById<Button>(R.id.btn_action)?.requestFocus()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Must run first: the QR worker started just below and updateAdvancedSettingsButton both
        // read passwordManager.
        passwordManager = PasswordManager.create(requireContext())

        val guideText = view.findViewById<TextView>(R.id.guide_text)
        val guideDesc = view.findViewById<TextView>(R.id.guide_desc)
        val actionButton = view.findViewById<Button>(R.id.btn_action)
        val accessibilitySettingsButton = view.findViewById<Button>(R.id.btn_accessibility_settings)
        val advancedSettingsButton = view.findViewById<Button>(R.id.btn_advanced_settings)
        val releaseUninstallProtectionButton = view.findViewById<Button>(R.id.btn_release_uninstall_protection)
        val versionText = view.findViewById<TextView>(R.id.version_text)
        val qrImage = view.findViewById<ImageView>(R.id.guide_qr_image)
        val guideHelpButton = view.findViewById<Button>(R.id.btn_guide_help)
        val guideHelpOverlay = view.findViewById<View>(R.id.guide_help_overlay)
        val guideHelpQrCard = view.findViewById<View>(R.id.guide_help_qr_card)
        val guideHelpQrImage = view.findViewById<ImageView>(R.id.guide_help_qr_image)
        val advancedSettingsOverlay = view.findViewById<View>(R.id.advanced_settings_overlay)
        val advancedSettingsQrCard = view.findViewById<View>(R.id.advanced_settings_qr_card)
        val advancedSettingsQrImage = view.findViewById<ImageView>(R.id.advanced_settings_qr_image)
        val advancedSettingsClose = view.findViewById<Button>(R.id.btn_advanced_settings_close)
        val guideHelpClose = view.findViewById<Button>(R.id.btn_guide_help_close)
        // The QR stays transparent until a bitmap arrives; if rendering fails it simply stays
        // invisible.
        qrImage.alpha = 0f
        loadTemporaryUnlockQr(qrImage)

        // With no saved password the screen shows the set-up texts; once one exists it shows the
        // change-password texts instead.
        if (passwordManager.hasPassword()) {
            guideText.setText(R.string.guide_change_password)
            guideDesc.setText(R.string.guide_change_desc)
            actionButton.setText(R.string.guide_btn_change)
        } else {
            guideText.setText(R.string.guide_setup_password)
            guideDesc.setText(R.string.guide_setup_desc)
            actionButton.setText(R.string.guide_btn_setup)
        }
        actionButton.setOnClickListener {
            reportDebugAccessibilityEvent()
            onActionClicked?.invoke()
        }

        updateAccessibilitySettingsButton(accessibilitySettingsButton)
        accessibilitySettingsButton.setOnClickListener { showAccessibilityEnableGuide() }

        updateAdvancedSettingsButton(advancedSettingsButton)
        advancedSettingsButton.setOnClickListener {
            showAdvancedSettingsOverlay(advancedSettingsOverlay, advancedSettingsQrImage)
        }

        // Both conditions are checked once per view creation, not on resume; a device that is not
        // device owner never sees this button.
        val canReleaseProtection = passwordManager.hasPassword() && DeviceOwnerMode.isDeviceOwner(requireContext())
        releaseUninstallProtectionButton.visibility = if (canReleaseProtection) View.VISIBLE else View.GONE
        releaseUninstallProtectionButton.setOnClickListener {
            showReleaseUninstallProtectionDialog(releaseUninstallProtectionButton)
        }

        actionButton.bindTvFocusScale()
        accessibilitySettingsButton.bindTvFocusScale()
        advancedSettingsButton.bindTvFocusScale()
        releaseUninstallProtectionButton.bindTvFocusScale()
        guideHelpButton.bindTvFocusScale()
        advancedSettingsClose.bindTvFocusScale()
        guideHelpClose.bindTvFocusScale()

        guideHelpButton.setOnClickListener {
            showGuideHelpOverlay(guideHelpOverlay, guideHelpQrImage, guideHelpClose)
        }
        guideHelpClose.setOnClickListener {
            closeGuideHelpOverlayWithPressScale(guideHelpOverlay, guideHelpClose)
        }
        // Clicking the dimmed area around the card closes the help overlay.
        guideHelpOverlay.setOnClickListener { hideGuideHelpOverlay(guideHelpOverlay) }
        // The card has its own listener so clicks on the card are consumed there and do not close
        // the overlay.
        guideHelpQrCard.setOnClickListener { Unit }
        // Only the BACK key-up closes the overlay; the key-down and all other keys return false so
        // normal handling goes on.
        guideHelpOverlay.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            hideGuideHelpOverlay(guideHelpOverlay)
            true
        }
        // Clicks outside the card and the close button both hide the overlay, which also stops its
        // server.
        advancedSettingsOverlay.setOnClickListener { hideAdvancedSettingsOverlay(advancedSettingsOverlay) }
        advancedSettingsQrCard.setOnClickListener { Unit }
        advancedSettingsClose.setOnClickListener { hideAdvancedSettingsOverlay(advancedSettingsOverlay) }
        advancedSettingsOverlay.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK || event.action != KeyEvent.ACTION_UP) {
                return@setOnKeyListener false
            }
            hideAdvancedSettingsOverlay(advancedSettingsOverlay)
            true
        }
        installOverlayBackHandler()
        // Every main button gets the same key listener, so the diagnostic gesture works whichever
        // of them has focus.
        installDiagnosticShortcuts(
            qrImage,
            view,
            actionButton,
            accessibilitySettingsButton,
            advancedSettingsButton,
            releaseUninstallProtectionButton,
            guideHelpButton
        )

        val versionName = requireContext().packageManager
            .getPackageInfo(requireContext().packageName, 0).versionName
        // versionName can be null, in which case an empty string is formatted in.
        versionText.text = getString(R.string.guide_version_format, versionName ?: "")
        // Posted so focus is requested after the first layout pass, when the button can take it.
        actionButton.post { actionButton.requestFocus() }
    }

    private fun installOverlayBackHandler() {
        // Bound to viewLifecycleOwner, so the callback is removed together with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // With no overlay open, the callback disables itself and re-dispatches so the next
                // callback or the activity default handles Back. Without disabling, the dispatch
                // would reach this same callback again. It is then re-enabled for the next press.
                if (!handleOverlayBackPressed()) {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    /**
     * Returns true only when it closed an overlay. The advanced overlay is checked first, so with
     * both open one press closes only that one. Returns false before the view exists.
     */
    fun handleOverlayBackPressed(): Boolean {
        val root = view ?: return false
        val advancedOverlay = root.findViewById<View>(R.id.advanced_settings_overlay)
        if (advancedOverlay.visibility == View.VISIBLE) {
            hideAdvancedSettingsOverlay(advancedOverlay)
            return true
        }
        val helpOverlay = root.findViewById<View>(R.id.guide_help_overlay)
        if (helpOverlay.visibility == View.VISIBLE) {
            hideGuideHelpOverlay(helpOverlay)
            return true
        }
        return false
    }

    private fun updateAccessibilitySettingsButton(button: Button) {
        // Once the service is enabled in settings, the button, its parent container and the tip
        // text are all hidden; otherwise all three are shown.
        val enabled = AccessibilityRelockController.isServiceEnabledInSettings(requireContext())
        val visibility = if (enabled) {
            View.GONE
        } else {
            View.VISIBLE
        }
        val parent = button.parent as? ViewGroup
        // If the parent is not a ViewGroup, only the button's own visibility changes.
        parent?.visibility = visibility
        parent?.findViewById<TextView>(R.id.guide_accessibility_tip)?.visibility = visibility
        button.visibility = visibility

        button.setText(R.string.accessibility_open_settings)
    }

    private fun updateAdvancedSettingsButton(button: Button) {
        // Shown only when a password exists and the accessibility service is enabled; for example,
        // with a password set but the service off, the button is GONE.
        val visibility = if (passwordManager.hasPassword()) {
            if (AccessibilityRelockController.isServiceEnabledInSettings(requireContext())) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            View.GONE
        }
        button.visibility = visibility
    }

    private fun openAccessibilitySettings() {
        val result = AccessibilitySettingsNavigator.openBestEffort(requireContext())
        // When no settings screen could be opened, the user gets a toast and the navigator's
        // detail goes to the replaceable reporter.
        if (!result.opened) {
            TvToast.show(requireContext(), R.string.accessibility_settings_unavailable, Toast.LENGTH_SHORT)
            reportAccessibilityUnavailable(requireContext(), result.detail)
        }
    }

    private fun reportDebugAccessibilityEvent() {
    }

    private fun showAccessibilityEnableGuide() {
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.accessibility_enable_guide_title)
            .setMessage(R.string.accessibility_enable_guide_message)
            .setNegativeButton(R.string.accessibility_enable_guide_cancel, null)
            .setPositiveButton(R.string.accessibility_enable_guide_confirm) { _, _ ->
                openAccessibilitySettings()
            }
            .create()
        // The dialog buttons exist only once it is shown, so focus is moved to the confirm button
        // in the show listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        }
        dialog.show()
    }

    private fun showAdvancedSettingsOverlay(overlay: View, qrImage: ImageView) {
        // A fresh server is started on each open. If start does not return Started, the new server
        // is stopped and any previous one is left as it was.
        val server = AdvancedSettingsLocalServer(requireContext())
        val result = server.start()
        if (result !is AdvancedSettingsLocalServer.StartResult.Started) {
            server.stop()
            TvToast.show(requireContext(), R.string.advanced_settings_unavailable, Toast.LENGTH_LONG)
            return
        }
        // Only after a successful start is the previous server stopped and replaced. Past the
        // check above, result is smart-cast to Started, so result.url is available.
        advancedSettingsServer?.stop()
        advancedSettingsServer = server
        overlay.visibility = View.VISIBLE
        overlay.findViewById<Button>(R.id.btn_advanced_settings_close)?.requestFocus()
        qrImage.alpha = 0f
        // Captures this open's generation; hiding or reopening the overlay changes the counter and
        // turns this load stale.
        val generation = ++advancedSettingsQrGeneration
        runQrLoadAsync {
            val bitmap = try {
                QrCodeBitmapFactory.create(result.url, 320)
            } catch (t: Throwable) {
                Log.e(TAG, "生成高级设置二维码失败", t)
                null
            }
            qrImage.post {
                // Drops the result if the fragment is detached, the view is gone, or the overlay
                // was closed or reopened since this load began.
                if (!isAdded || view == null || generation != advancedSettingsQrGeneration) {
                    return@post
                }
                // Unlike the unlock QR, a failed render closes the overlay, which stops the
                // server, and shows a toast.
                if (bitmap == null) {
                    hideAdvancedSettingsOverlay(overlay)
                    TvToast.show(requireContext(), R.string.advanced_settings_unavailable, Toast.LENGTH_LONG)
                } else {
                    qrImage.setImageBitmap(bitmap)
                    qrImage.alpha = 1f
                }
            }
        }
    }

    private fun hideAdvancedSettingsOverlay(overlay: View) {
        // Incremented before stopping the server so an in-flight QR for this overlay is discarded;
        // works when no server is held.
        advancedSettingsQrGeneration++
        advancedSettingsServer?.stop()
        advancedSettingsServer = null
        overlay.visibility = View.GONE
    }

    private fun showGuideHelpOverlay(overlay: View, qrImage: ImageView, closeButton: Button) {
        overlay.visibility = View.VISIBLE
        // Focus is requested at once and again after a post, because the overlay has only just
        // become visible.
        closeButton.requestFocus()
        closeButton.post { closeButton.requestFocus() }
        // The help QR is rendered once per view; after a failed load the drawable stays null and
        // the next open tries again.
        if (qrImage.drawable == null) {
            loadGuideHelpQr(qrImage)
        }
    }

    private fun closeGuideHelpOverlayWithPressScale(overlay: View, closeButton: Button) {
        // Cancels any running animation so it cannot overwrite the pressed scale set below.
        closeButton.animate().cancel()
        // Disabling blocks repeat clicks during the delay. The button shrinks to 0.88 for 90 ms as
        // press feedback and is restored before the overlay hides.
        closeButton.isEnabled = false
        closeButton.scaleX = HELP_CLOSE_PRESSED_SCALE
        closeButton.scaleY = HELP_CLOSE_PRESSED_SCALE
        closeButton.postDelayed({
            closeButton.isEnabled = true
            closeButton.scaleX = 1f
            closeButton.scaleY = 1f
            hideGuideHelpOverlay(overlay)
        }, HELP_CLOSE_DELAY_MS)
    }

    private fun hideGuideHelpOverlay(overlay: View) {
        overlay.visibility = View.GONE
        // Returns focus to the help button that opened the overlay.
        view?.findViewById<Button>(R.id.btn_guide_help)?.requestFocus()
    }

    private fun loadTemporaryUnlockQr(qrImage: ImageView) {
        // On the worker, it ensures a temporary-unlock binding exists, builds its payload and
        // renders it at size 320; any throwable yields null.
        val generation = ++qrLoadGeneration
        runQrLoadAsync {
            val bitmap = try {
                val binding = passwordManager.ensureTemporaryUnlockBinding()
                val payload = TemporaryUnlockBindingPayloadBuilder.build(binding)
                QrCodeBitmapFactory.create(payload, 320)
            } catch (t: Throwable) {
                Log.e(TAG, "生成手机绑定二维码失败", t)
                null
            }
            qrImage.post {
                // A stale or failed result leaves the image transparent; only a fresh bitmap makes
                // it visible.
                if (!isAdded || view == null || generation != qrLoadGeneration) {
                    return@post
                }
                if (bitmap != null) {
                    qrImage.setImageBitmap(bitmap)
                    qrImage.alpha = 1f
                }
            }
        }
    }

    private fun loadGuideHelpQr(qrImage: ImageView) {
        val generation = ++helpQrLoadGeneration
        runQrLoadAsync {
            val bitmap = try {
                QrCodeBitmapFactory.create(GUIDE_HELP_URL, 320)
            } catch (t: Throwable) {
                Log.e(TAG, "生成使用说明二维码失败", t)
                null
            }
            qrImage.post {
                // Stale loads and failed renders are both dropped; this image's alpha is not
                // changed here.
                if (!isAdded || view == null || generation != helpQrLoadGeneration || bitmap == null) {
                    return@post
                }
                qrImage.setImageBitmap(bitmap)
            }
        }
    }

    private fun showReleaseUninstallProtectionDialog(button: Button) {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.release_uninstall_protection_title)
            .setMessage(R.string.release_uninstall_protection_message)
            .setNegativeButton(R.string.release_uninstall_protection_cancel, null)
            .setPositiveButton(R.string.release_uninstall_protection_confirm) { _, _ ->
                if (DeviceOwnerMode.releaseDeviceOwner(requireContext())) {
                    button.visibility = View.GONE
                    TvToast.show(requireContext(), R.string.release_uninstall_protection_success, Toast.LENGTH_LONG)
                } else {
                    TvToast.show(requireContext(), R.string.release_uninstall_protection_failed, Toast.LENGTH_LONG)
                }
            }
            .show()
    }

    companion object {
        private const val TAG = "GuideFragment"
        const val EVENT_ACCESSIBILITY_UNAVAILABLE = "accessibility_settings_unavailable"
        private const val MAX_EVENT_VALUE_LENGTH = 240
        private const val HELP_CLOSE_PRESSED_SCALE = 0.88f
        private const val HELP_CLOSE_DELAY_MS = 90L
        private const val DIAGNOSTIC_LOG_LEFT_PRESSES = 6
        private const val DEBUG_TEMPORARY_UNLOCK_EXPIRE_DOWN_PRESSES = 5
        const val GUIDE_HELP_URL = "https://guide.example/wap/guide?source=app"
        /**
         * The error detail is cut to 240 characters, so a 300-character detail sends its first
         * 240. It reports through the application context together with device and OS fields.
         */
        private val defaultAccessibilityReporter: (Context, String) -> Unit = { context, error ->
            UmengAnalytics.onEventObject(
                context.applicationContext,
                EVENT_ACCESSIBILITY_UNAVAILABLE,
                hashMapOf(
                    "manufacturer" to Build.MANUFACTURER,
                    "model" to Build.MODEL,
                    "android" to Build.VERSION.RELEASE,
                    "sdk_int" to Build.VERSION.SDK_INT,
                    "error" to error.take(MAX_EVENT_VALUE_LENGTH)
                )
            )
        }

        /**
         * Each call starts a new named thread. The hook lives in the companion, so a replacement
         * affects every instance until resetTestOverrides runs.
         */
        internal var runQrLoadAsync: (() -> Unit) -> Unit = { block ->
            thread(name = "tvlock-guide-qr") { block() }
        }

        internal var reportAccessibilityUnavailable: (Context, String) -> Unit = defaultAccessibilityReporter

        /**
         * Restores both hooks to their thread-based and analytics defaults.
         */
        internal fun resetTestOverrides() {
            runQrLoadAsync = { block -> thread(name = "tvlock-guide-qr") { block() } }
            reportAccessibilityUnavailable = defaultAccessibilityReporter
        }
    }

    private fun installDiagnosticShortcuts(qrImage: ImageView, vararg protectedViews: View) {
        // The expiration shortcut is tried first, and the logging gesture only when it returns
        // false; returning true consumes the key.
        protectedViews.forEach { protectedView ->
            protectedView.setOnKeyListener { _, keyCode, event ->
                handleDebugTemporaryUnlockExpirationShortcut(qrImage, keyCode, event) ||
                    handleDiagnosticLoggingGesture(keyCode, event)
            }
        }
    }

    private fun handleDiagnosticLoggingGesture(keyCode: Int, event: KeyEvent): Boolean {
        // Key-downs are ignored outright, so they neither count nor reset the press counter.
        if (event.action != KeyEvent.ACTION_UP) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) {
            diagnosticLeftPressCount = 0
            return false
        }
        // Example: six LEFT key-ups in a row. The first five return false, so focus still moves;
        // the sixth resets the count, enables logging for three days, logs the event, shows a
        // toast and consumes the key.
        diagnosticLeftPressCount++
        if (diagnosticLeftPressCount < DIAGNOSTIC_LOG_LEFT_PRESSES) return false
        diagnosticLeftPressCount = 0
        DiagnosticLogs.enableFor3Days()
        DiagnosticLogs.logInfo(TAG, "event=DIAG_WINDOW_OPENED days=3")
        TvToast.show(requireContext(), R.string.diagnostic_logging_enabled)
        return true
    }

    private fun handleDebugTemporaryUnlockExpirationShortcut(
        qrImage: ImageView,
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        return false
    }

    private fun expireTemporaryUnlockForDebug(qrImage: ImageView) {
    }
}
