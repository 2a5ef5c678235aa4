/*
 * Routes each launch of the app to the right screen: first-run guide and password setup, a
 * password lock or wake-time choice, or a hand-off to the saved real home launcher. On each
 * creation or new intent it reads intent extras (force lock, wake lock), intent categories (Home,
 * launcher icon) and the lock state held by PasswordManager, and picks one branch in a fixed
 * priority order. Every screen is a fragment swapped into one container, and its callbacks call
 * back into this activity for the next step. The in-memory isUnlocked flag decides whether keys
 * and Back are swallowed. The restricted-gate fields decide how a Home intent is treated. When the
 * real launcher starts successfully the activity finishes itself.
 */
package com.telvadex.kidtvlock

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import com.telvadex.kidtvlock.ui.ChangePasswordFragment
import com.telvadex.kidtvlock.ui.GuideFragment
import com.telvadex.kidtvlock.ui.LockScreenFragment
import com.telvadex.kidtvlock.ui.RealLauncherSelectionFragment
import com.telvadex.kidtvlock.ui.SetupFragment
import com.telvadex.kidtvlock.ui.SuccessFragment
import com.telvadex.kidtvlock.ui.WakeUnlockChoiceFragment
import com.telvadex.kidtvlock.util.AdvancedSettingsRepository
import com.telvadex.kidtvlock.util.AppUpdateChecker
import com.telvadex.kidtvlock.util.AppUpdateInfo
import com.telvadex.kidtvlock.util.AppUpdateInstaller
import com.telvadex.kidtvlock.util.DefaultHomeCandidateController
import com.telvadex.kidtvlock.util.DefaultHomeSettingsNavigator
import com.telvadex.kidtvlock.util.ForceLockEnforcer
import com.telvadex.kidtvlock.util.HomeSetupDecision
import com.telvadex.kidtvlock.util.LauncherNavigator
import com.telvadex.kidtvlock.util.LauncherResolver
import com.telvadex.kidtvlock.util.LockTaskController
import com.telvadex.kidtvlock.util.LockedKeyWhitelist
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.StartupPermissionManager
import com.telvadex.kidtvlock.util.StoragePermissionManager
import com.telvadex.kidtvlock.util.TemporaryUnlockRelockScheduler
import com.telvadex.kidtvlock.util.TvToast
import com.telvadex.kidtvlock.util.UmengAnalytics
import com.telvadex.kidtvlock.util.UnlockAudit
import com.telvadex.kidtvlock.util.UnlockStatusAnnouncer
import com.telvadex.kidtvlock.util.WakeLaunchCoordinator
import com.telvadex.kidtvlock.util.WatchTimePolicy
import com.telvadex.kidtvlock.util.bindTvFocusScale
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs

class MainActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; every routing decision reads lock state from it: password set,
     * parent session, timed unlock, restricted-app marker and pending setup flags.
     */
    private lateinit var passwordManager: PasswordManager
    /**
     * False means Back and non-whitelisted keys are swallowed. It is set true just before handing
     * off to the desktop and false whenever a lock or wake-choice screen is built. A new instance
     * always starts locked.
     */
    private var isUnlocked = false
    /**
     * Set by onUserLeaveHint when the user leaves a visible lock screen, and consumed by onStop to
     * bring the lock back. onResume clears it, so coming straight back cancels the relaunch.
     */
    private var shouldRecoverLockScreenWhenStopped = false
    /**
     * Adapter that forwards to this activity's own startLockTask and stopLockTask, so
     * LockTaskController can pin and unpin the task without depending on the activity type.
     */
    private val lockTaskHost = object : LockTaskController.LockTaskHost {
        override fun startLockTask() = this@MainActivity.startLockTask()
        override fun stopLockTask() = this@MainActivity.stopLockTask()
    }
    /**
     * Holds the chosen update while the user is in the unknown-sources settings screen.
     * unknownSourcesLauncher reads it once and clears it.
     */
    private var pendingGuideUpdateInfo: AppUpdateInfo? = null
    /**
     * The download-progress dialog and its polling runnable live and die together in
     * stopUpdateDownloadProgress.
     */
    private var updateDownloadProgressDialog: AlertDialog? = null
    private var updateDownloadProgressRunnable: Runnable? = null
    /**
     * Action to run after the storage-permission result. It is cleared before it runs, so one
     * request runs it at most once.
     */
    private var pendingStoragePermissionAction: (() -> Unit)? = null
    /**
     * True only after this instance opened the default-home settings. Together with the pending
     * flag in PasswordManager, it lets showSuccessIfDefaultHomeConfirmed finish setup when the
     * user returns.
     */
    private var waitingForDefaultHomeConfirmation = false
    /**
     * Elapsed-realtime time at which the restricted-app gate was shown, or 0 when no such gate is
     * up; canHomeIntentLeaveRestrictedGate measures the grace window from it.
     */
    private var restrictedAppPasswordGateShownAtElapsedMs = 0L
    /**
     * True only while a lock screen built with allowTemporary = false is covering a pending
     * restricted-app violation.
     */
    private var restrictedAppPasswordGateVisible = false
    /**
     * Main-looper handler shared by the posted update check and the download-progress polling;
     * stopUpdateDownloadProgress removes the polling callbacks from it.
     */
    internal val updateDownloadProgressHandler = Handler(Looper.getMainLooper())

    private val startupPermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Runs whatever the user granted or denied: missing startup permissions never stop the
            // flow, they only delay it until the dialog closes.
            promptForStoragePermissionOnActiveLaunchThenNavigate()
        }

    private val storagePermissionsLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Taken and cleared before the grant check, so a later request cannot run this action
            // again.
            val action = pendingStoragePermissionAction
            pendingStoragePermissionAction = null
            // Still missing after the dialog only earns a toast; the deferred action runs anyway,
            // so navigation goes on without storage access.
            if (!StoragePermissionManager.hasAllPermissions(this)) {
                TvToast.show(this, R.string.storage_permission_required, Toast.LENGTH_LONG)
            }
            action?.invoke()
        }

    private val unknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Back from the unknown-sources settings screen: the install permission is checked
            // again and the download starts only if it is now granted. The guide is shown either
            // way.
            val updateInfo = pendingGuideUpdateInfo
            pendingGuideUpdateInfo = null
            if (updateInfo != null && !AppUpdateInstaller.needsInstallPermission(this)) {
                startGuideUpdateDownload(updateInfo)
            }
            showGuideAfterVerification()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Must come before every other call here, since they all read lock state through
        // passwordManager.
        passwordManager = PasswordManager.create(this)
        // Restores advanced settings from backup, when needed, before any of that state is read
        // for routing.
        AdvancedSettingsRepository(passwordManager).restoreFromBackupIfNeeded()
        // Re-enables this app as a home candidate on every creation, see
        // syncDefaultHomeCandidateState.
        syncDefaultHomeCandidateState()
        TemporaryUnlockRelockScheduler.sync(this)
        WakeLaunchCoordinator.activate(this)
        UmengAnalytics.handleRealTimeDebugIntent(intent)

        // Routing runs only on a fresh creation. After a configuration change the activity keeps
        // whatever screen the fragment manager restores, instead of routing again.
        if (savedInstanceState == null) {
            // With no password yet, a Home, force-lock or wake-lock launch skips the guide and
            // opens the real launcher; for example, pressing Home before setup lands on the normal
            // desktop.
            if (!passwordManager.hasPassword() && shouldEnterDesktopDirectly(intent)) {
                launchOriginalLauncher()
            } else if (showRestrictedAppPasswordGateIfNeeded(allowRelaunch = true)) {
                Unit
            } else if (handleWakeLockEntry(intent, allowRelaunch = true)) {
                Unit
            } else {
                // A force lock ends an active parent session. tryLaunchChildModeIfAllowed returns
                // false then, so the session and any timed unlock are cleared and the lock flow
                // runs. Only a timed unlock with no parent session goes straight to the desktop.
                if (shouldForceLock(intent)) {
                    if (!tryLaunchChildModeIfAllowed()) {
                        passwordManager.clearTemporaryUnlock()
                        passwordManager.clearUnlockSession()
                        showWakeChoiceOrLockScreen(allowRelaunch = true)
                    } else {
                        isUnlocked = true
                    }
                } else if (!showSuccessIfDefaultHomeConfirmed()) {
                    detectAndSaveOriginalLauncher()
                    ensureStartupPermissionsThenNavigate()
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops polling and leaves lock task, so no pinned task or queued progress callback
        // outlives this instance.
        stopUpdateDownloadProgress()
        LockTaskController.exit(lockTaskHost)
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // While the lock screen or the wake choice is in the container, every key not on the
        // whitelist is consumed here, before views or fragments see it.
        if (isShowingUnlockGate() && !LockedKeyWhitelist.isAllowed(event.keyCode)) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // The guide gets the first chance at Back so it can close its own overlay.
        if (currentFragment is GuideFragment && currentFragment.handleOverlayBackPressed()) {
            return
        }

        if (!isUnlocked) {
            // While locked, Back leaves only when a restricted-app violation is pending; that path
            // ends the violation and opens the desktop.
            if (returnToRestrictedChildDesktop()) return
            // 未解锁状态下不响应返回键
            return
        }

        // Once unlocked, Back hands off to the real launcher and finishes this activity on
        // success.
        launchOriginalLauncher()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back while locked with a pending violation returns to the desktop. The helper returns
        // true whenever the marker is pending, so the key counts as handled.
        if (!isUnlocked && passwordManager.isRestrictedAppViolationPending() && keyCode == KeyEvent.KEYCODE_BACK) {
            return returnToRestrictedChildDesktop()
        }
        // Unlike dispatchKeyEvent, this blocks non-whitelisted keys whenever the activity is
        // locked, whatever fragment is showing.
        if (!isUnlocked && !LockedKeyWhitelist.isAllowed(keyCode)) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Only a lock screen left while locked and with a password set asks onStop to bring it
        // back.
        if (passwordManager.hasPassword() && !isUnlocked && isShowingLockScreen()) {
            shouldRecoverLockScreenWhenStopped = true
        }
    }

    override fun onPause() {
        super.onPause()
        UmengAnalytics.onPause(this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so the no-argument helpers and onResume read this new intent,
        // not the one the activity first started with.
        setIntent(intent)
        UmengAnalytics.handleRealTimeDebugIntent(intent)
        // A Home intent while the restricted-app gate is visible and still pending either
        // leaves the gate or, within the grace window, shows the gate again.
        if (
            !isLaunchedFromHome(intent)
            || !restrictedAppPasswordGateVisible
            || !passwordManager.isRestrictedAppViolationPending()
        ) {
            // Continue with the normal entry flow below.
        } else if (!canHomeIntentLeaveRestrictedGate()) {
            // Inside the grace window the gate is rebuilt at once. For example, a Home intent 300
            // ms after the gate appeared re-shows it; one at 900 ms returns to the desktop
            // instead.
            showRestrictedAppPasswordGateIfNeeded(allowRelaunch = true)
            return
        } else {
            returnToRestrictedChildDesktop()
            return
        }
        // From here the same priority order as onCreate applies, with each handled branch
        // returning early.
        if (!passwordManager.hasPassword() && shouldEnterDesktopDirectly(intent)) {
            launchOriginalLauncher()
            return
        }

        if (showRestrictedAppPasswordGateIfNeeded(allowRelaunch = true)) {
            return
        }

        if (handleWakeLockEntry(intent, allowRelaunch = true)) {
            return
        }

        if (shouldForceLock(intent)) {
            if (!tryLaunchChildModeIfAllowed()) {
                passwordManager.clearTemporaryUnlock()
                passwordManager.clearUnlockSession()
                showWakeChoiceOrLockScreen(allowRelaunch = true)
            } else {
                isUnlocked = true
            }
            return
        }

        if (showSuccessIfDefaultHomeConfirmed()) {
            return
        }

        // A launcher-icon start with a password set goes through the storage prompt and then to
        // password verification or the guide.
        if (isLaunchedFromAppList(intent)) {
            promptForStoragePermissionOnActiveLaunchThenNavigate()
            return
        }

        // Any other intent only re-routes when a password exists; without one the current screen
        // stays.
        if (passwordManager.hasPassword()) {
            navigateToAppropriateScreen()
        }
    }

    override fun onResume() {
        super.onResume()
        UmengAnalytics.onResume(this)
        // The activity is visible again, so a pending lock-screen recovery is no longer needed.
        shouldRecoverLockScreenWhenStopped = false
        WakeLaunchCoordinator.activate(this)
        // Coming back from the default-home settings can complete setup here. It is skipped for
        // force-lock intents so the lock is not bypassed.
        if (!shouldForceLock(intent)) {
            showSuccessIfDefaultHomeConfirmed()
        }
    }

    override fun onStop() {
        super.onStop()
        // Read and reset together, so one departure triggers at most one relaunch, and only while
        // still locked with a password set.
        val shouldRecover = shouldRecoverLockScreenWhenStopped &&
            passwordManager.hasPassword() &&
            !isUnlocked
        shouldRecoverLockScreenWhenStopped = false
        if (shouldRecover) {
            WakeLaunchCoordinator.launchMainActivityIfEnabled(this)
        }
    }

    private fun isLaunchedFromAppList(): Boolean {
        // Reads the activity's current intent, which onNewIntent keeps up to date.
        return isLaunchedFromAppList(intent)
    }

    private fun isLaunchedFromAppList(intent: Intent?): Boolean {
        // A null intent or one without categories counts as not from the app list. Either the
        // standard or the leanback launcher category counts as an icon start.
        val categories = intent?.categories ?: return false
        return categories.contains(Intent.CATEGORY_LAUNCHER) ||
            categories.contains("android.intent.category.LEANBACK_LAUNCHER")
    }

    private fun isLaunchedFromHome(): Boolean {
        return isLaunchedFromHome(intent)
    }

    private fun isLaunchedFromHome(intent: Intent?): Boolean {
        // Only the Home category counts; a null intent or no categories gives false.
        val categories = intent?.categories ?: return false
        return categories.contains(Intent.CATEGORY_HOME)
    }

    private fun canHomeIntentLeaveRestrictedGate(): Boolean {
        // A shownAt of 0 means no gate, so false. Example: gate shown at 10,000 ms and now 10,500
        // gives 500 < 800, false; at 10,800 the difference reaches 800, true.
        val shownAt = restrictedAppPasswordGateShownAtElapsedMs
        return shownAt > 0L &&
            SystemClock.elapsedRealtime() - shownAt >= RESTRICTED_GATE_HOME_INTENT_GRACE_MS
    }

    private fun ensureStartupPermissionsThenNavigate() {
        // Whether or not permissions are missing, both paths end in
        // promptForStoragePermissionOnActiveLaunchThenNavigate; the launcher callback continues
        // the chain.
        val missing = StartupPermissionManager.missingPermissions(this)
        if (missing.isEmpty()) {
            promptForStoragePermissionOnActiveLaunchThenNavigate()
            return
        }
        startupPermissionsLauncher.launch(missing)
    }

    private fun promptForStoragePermissionOnActiveLaunchThenNavigate() {
        // Storage access is asked for only on launcher-icon starts; other entries navigate at
        // once.
        if (!isLaunchedFromAppList()) {
            navigateToAppropriateScreen()
            return
        }
        runAfterStoragePermissionCheck {
            navigateToAppropriateScreen()
        }
    }

    private fun navigateToAppropriateScreen() {
        // The first matching branch wins. The restricted-app marker is tested before the parent
        // session and the timed unlock, and an icon start with a password set always reaches
        // verification or the guide, whatever session is active.
        Log.i("KidTvLockUnlock", "navigateToAppropriate: hasPwd=${passwordManager.hasPassword()} fromAppList=${isLaunchedFromAppList()} restricted=${passwordManager.isRestrictedAppViolationPending()} parent=${passwordManager.isUnlockSessionActive()} temp=${passwordManager.isTemporaryUnlockActive()}")
        when {
            !passwordManager.hasPassword() -> showGuideScreen()
            isLaunchedFromAppList() &&
                    passwordManager.isInitialPasswordChangePending() -> checkForGuideUpdate()
            isLaunchedFromAppList() -> showChangePasswordFlow()
            passwordManager.isRestrictedAppViolationPending() -> {
                // Restricted-app violations require the password again. Do not let a
                // previously active parent session or timed unlock bypass this marker.
                showLockScreen(allowTemporary = false)
            }
            passwordManager.isUnlockSessionActive() -> {
                isUnlocked = true
                launchOriginalLauncher()
            }
            passwordManager.isTemporaryUnlockActive() -> {
                isUnlocked = true
                launchOriginalLauncher()
            }
            else -> showWakeChoiceOrLockScreen()
        }
    }

    private fun showGuideScreen() {
        val guideFragment = GuideFragment()
        // The guide's button leads to the password change screen, without asking the old one, once
        // a password exists, and to first setup otherwise.
        guideFragment.onActionClicked = {
            if (passwordManager.hasPassword()) {
                showChangePasswordDirectly()
            } else {
                showSetupScreen()
            }
        }
        replaceFragment(guideFragment)
    }

    private fun checkForGuideUpdate() {
        // The guide is shown first. The update check is posted so it runs after the current
        // message, and its result either does nothing or opens the prompt dialog.
        showGuideAfterVerification()
        updateDownloadProgressHandler.post {
            AppUpdateChecker.checkForUpdate(
                context = this,
                onNoUpdateOrUnavailable = GuideUpdateNoOpCallback,
                onUpdateAvailable = GuideUpdatePromptCallback(this),
            )
        }
    }

    private fun showGuideAfterVerification() {
        // Every exit from the update dialogs ends here, marking the activity unlocked so Back and
        // keys behave normally on the guide.
        isUnlocked = true
        showGuideScreen()
    }

    internal fun showGuideUpdatePrompt(updateInfo: AppUpdateInfo) {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update_prompt, null)
        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        // Back-cancelling the dialog returns to the guide, the same as Later; touches outside
        // cannot close it.
        dialog.setOnCancelListener {
            showGuideAfterVerification()
        }
        dialog.setOnShowListener {
            // The transparent window background is set once the dialog shows, when its window
            // exists, so the inflated layout draws its own card.
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val eyebrow = dialogView.findViewById<TextView>(R.id.update_eyebrow)
        val title = dialogView.findViewById<TextView>(R.id.update_title)
        val subtitle = dialogView.findViewById<TextView>(R.id.update_subtitle)
        val notesLabel = dialogView.findViewById<TextView>(R.id.update_notes_label)
        val notes = dialogView.findViewById<TextView>(R.id.update_notes)
        val laterButton = dialogView.findViewById<Button>(R.id.btn_update_later)
        val primaryButton = dialogView.findViewById<Button>(R.id.btn_update_primary)
        laterButton.bindTvFocusScale()
        primaryButton.bindTvFocusScale()

        eyebrow.text = getString(R.string.update_dialog_eyebrow)
        title.text = getString(R.string.update_dialog_title, updateInfo.latestVersionName)
        subtitle.text = getString(
            R.string.update_dialog_subtitle,
            getCurrentVersionName(),
            updateInfo.latestVersionName,
        )
        // Null or blank release notes hide both the label and the text.
        if (updateInfo.releaseNotes.isNullOrBlank()) {
            notesLabel.isVisible = false
            notes.isVisible = false
        } else {
            notesLabel.isVisible = true
            notes.isVisible = true
            notes.text = updateInfo.releaseNotes
        }

        laterButton.setOnClickListener {
            dialog.dismiss()
            showGuideAfterVerification()
        }
        primaryButton.setOnClickListener {
            dialog.dismiss()
            handleGuideUpdateConfirmed(updateInfo)
        }

        dialog.show()
        // Focus goes to the primary button after show so the remote's centre key acts on it at
        // once.
        primaryButton.requestFocus()
    }

    private fun handleGuideUpdateConfirmed(updateInfo: AppUpdateInfo) {
        // Three outcomes: no install permission needed means download now; no settings screen
        // available means try the download anyway; otherwise remember the update and continue in
        // unknownSourcesLauncher.
        if (!AppUpdateInstaller.needsInstallPermission(this)) {
            startGuideUpdateDownload(updateInfo)
            showGuideAfterVerification()
            return
        }

        val intent = AppUpdateInstaller.createUnknownSourcesSettingsIntent(this)
        if (intent == null) {
            startGuideUpdateDownload(updateInfo)
            showGuideAfterVerification()
            return
        }

        pendingGuideUpdateInfo = updateInfo
        TvToast.show(this, R.string.update_install_permission_required, Toast.LENGTH_LONG)
        unknownSourcesLauncher.launch(intent)
    }

    private fun startGuideUpdateDownload(updateInfo: AppUpdateInfo) {
        // A null id means the download could not be queued, so only a toast is shown and no
        // progress dialog opens.
        val downloadId = AppUpdateInstaller.enqueueDownload(this, updateInfo)
        if (downloadId == null) {
            TvToast.show(this, R.string.update_download_failed, Toast.LENGTH_SHORT)
            return
        }
        TvToast.show(this, R.string.update_download_started, Toast.LENGTH_SHORT)
        showUpdateDownloadProgress(downloadId)
    }

    private fun showUpdateDownloadProgress(downloadId: Long) {
        // Clears any earlier dialog and poll first, so at most one pair exists.
        stopUpdateDownloadProgress()

        val dialogView = LayoutInflater.from(this)
            .inflate(R.layout.dialog_update_download_progress, null)
        val progressBar =
            dialogView.findViewById<ProgressBar>(R.id.update_download_progress_bar)
        val progressText =
            dialogView.findViewById<TextView>(R.id.update_download_progress_text)

        val dialog = AlertDialog.Builder(this).create()
        dialog.setView(dialogView)
        dialog.setCanceledOnTouchOutside(false)
        // Cancelling the dialog stops polling too, so no callback keeps running without its
        // dialog.
        dialog.setOnCancelListener {
            stopUpdateDownloadProgress()
        }
        dialog.setOnShowListener {
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        updateDownloadProgressDialog = dialog
        dialog.show()

        val progressRunnable =
            UpdateDownloadProgressRunnable(this, downloadId, progressBar, progressText)
        updateDownloadProgressRunnable = progressRunnable
        // The first progress update runs synchronously here.
        progressRunnable.run()
    }

    internal fun stopUpdateDownloadProgress(keepDialog: Boolean = false) {
        // keepDialog = true only stops polling and leaves the dialog on screen; the default also
        // dismisses it. With nothing running, both steps do nothing.
        updateDownloadProgressRunnable?.let(updateDownloadProgressHandler::removeCallbacks)
        updateDownloadProgressRunnable = null
        if (keepDialog) return
        updateDownloadProgressDialog?.dismiss()
        updateDownloadProgressDialog = null
    }

    private fun runAfterStoragePermissionCheck(action: () -> Unit) {
        // With nothing missing the action runs at once. Otherwise it is stored for the result
        // callback, and a second request before that result replaces it.
        val missing = StoragePermissionManager.missingPermissions(this)
        if (missing.isEmpty()) {
            action()
            return
        }

        pendingStoragePermissionAction = action
        storagePermissionsLauncher.launch(missing)
    }

    private fun getCurrentVersionName(): String {
        // versionName can be null; orEmpty turns it into an empty string for the subtitle.
        return packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    }

    private fun showChangePasswordDirectly() {
        val changeFragment = ChangePasswordFragment()
        // The old password is not asked here. Success clears the initial-change-pending flag and
        // shows the first-time saved title; cancel goes back to the guide.
        changeFragment.skipVerification = true
        changeFragment.onPasswordChanged = {
            passwordManager.setInitialPasswordChangePending(false)
            showPasswordSavedScreen(isFirstTime = true)
        }
        changeFragment.onCancel = { showGuideScreen() }
        replaceFragment(changeFragment)
    }

    private fun showSetupScreen() {
        val setupFragment = SetupFragment()
        // First setup counts as unlocked, so the following screens accept keys and Back.
        setupFragment.onSetupComplete = {
            isUnlocked = true
            showPasswordSavedScreen(isFirstTime = false)
        }
        replaceFragment(setupFragment)
    }

    private fun showPasswordSavedScreen(isFirstTime: Boolean) {
        val successFragment = SuccessFragment()
        // isFirstTime only picks the title; both paths continue into home setup on confirm.
        successFragment.titleResId = if (isFirstTime) {
            R.string.password_changed
        } else {
            R.string.password_changed_success
        }
        successFragment.onConfirm = {
            continuePasswordSetupCompleteScreen()
        }
        replaceFragment(successFragment)
    }

    private fun continuePasswordSetupCompleteScreen() {
        val isKidDefault = DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(this)
        val savedLauncher = savedRealLauncherFlattened()
        val currentDefaultHome = currentDefaultHomeFlattened()
        val currentDefaultHomeComponent = resolveCurrentDefaultRealLauncherComponent()
        // The decision is taken with hasLockPassword fixed at false, plus whether a real launcher
        // is saved, whether this app is the default home, and the current default home with
        // excluded packages removed.
        val afterPassword = HomeSetupDecision.afterPassword(
            hasLockPassword = false,
            hasSavedHome = hasConfiguredRealLauncher(),
            defaultHomeEnabled = isKidDefault,
            currentHome = currentDefaultHomeComponent,
        )
        when (afterPassword) {
            HomeSetupDecision.AfterPassword.Finish -> {
                DiagnosticLogs.logInfo(
                    HOME_SETUP_TAG,
                    "event=PASSWORD_SETUP_COMPLETE branch=already_configured isKidDefault=true " +
                        "saved=$savedLauncher currentDefault=$currentDefaultHome",
                )
                finishHomeSetupAndLaunch()
            }
            HomeSetupDecision.AfterPassword.ShowPicker -> {
                DiagnosticLogs.logInfo(
                    HOME_SETUP_TAG,
                    "event=PASSWORD_SETUP_COMPLETE branch=show_picker isKidDefault=$isKidDefault " +
                        "saved=$savedLauncher currentDefault=$currentDefaultHome",
                )
                showRealLauncherSelectionScreen()
            }
            HomeSetupDecision.AfterPassword.KeepSavedOpenDefaultHome -> {
                DiagnosticLogs.logInfo(
                    HOME_SETUP_TAG,
                    "event=PASSWORD_SETUP_COMPLETE branch=keep_saved isKidDefault=false " +
                        "saved=$savedLauncher currentDefault=$currentDefaultHome",
                )
                showDefaultHomeGuideScreen()
            }
            is HomeSetupDecision.AfterPassword.AutoSaveCurrent -> {
                DiagnosticLogs.logInfo(
                    HOME_SETUP_TAG,
                    "event=PASSWORD_SETUP_COMPLETE branch=auto_save isKidDefault=false " +
                        "saved=$savedLauncher currentDefault=${currentDefaultHomeComponent?.flattenToString() ?: "none"}",
                )
                val currentComponent = currentDefaultHomeComponent
                if (currentComponent != null) {
                    saveRealLauncherAndContinueHomeSetup(currentComponent)
                } else {
                    showRealLauncherSelectionScreen()
                }
            }
        }
    }

    private fun showDefaultHomeGuideScreen() {
        // Reuses the success screen as an instruction page whose button opens the system
        // default-home settings.
        val successFragment = SuccessFragment()
        successFragment.titleResId = R.string.default_home_setup_title
        successFragment.descriptionResId = R.string.default_home_setup_description
        successFragment.buttonTextResId = R.string.default_home_setup_button
        successFragment.onConfirm = { openDefaultHomeSettings() }
        replaceFragment(successFragment)
    }

    private fun showLockScreen(
        commitImmediately: Boolean = false,
        allowTemporary: Boolean = true,
        onLockScreenCancelRequested: (() -> Unit)? = null,
    ) {
        // When timed unlocks are allowed and one is active, no lock is shown at all and the
        // desktop opens.
        if (allowTemporary && passwordManager.isTemporaryUnlockActive()) {
            isUnlocked = true
            launchOriginalLauncher()
            return
        }

        // Only a lock built with allowTemporary = false while the marker is pending counts as the
        // restricted gate. Any other lock resets the timestamp to 0, so Home intents take the
        // normal path.
        restrictedAppPasswordGateVisible = !allowTemporary &&
            passwordManager.isRestrictedAppViolationPending()
        restrictedAppPasswordGateShownAtElapsedMs = if (restrictedAppPasswordGateVisible) {
            SystemClock.elapsedRealtime()
        } else {
            0L
        }

        isUnlocked = false
        // Showing any lock ends an active parent session.
        passwordManager.clearUnlockSession()
        LockTaskController.enter(this, lockTaskHost)
        val lockFragment = LockScreenFragment()
        lockFragment.allowTemporaryPasscode = allowTemporary
        // A permanent password clears the restricted marker, cancels forced locking, allows
        // accessibility settings and starts a marked session on the desktop.
        lockFragment.onUnlockSuccess = {
            restrictedAppPasswordGateVisible = false
            passwordManager.clearRestrictedAppViolationPending()
            isUnlocked = true
            ForceLockEnforcer.cancel()
            passwordManager.grantAccessibilitySettingsBypass()
            UnlockAudit.log(this, UnlockAudit.Event.PERMANENT_PASSWORD)
            launchOriginalLauncher(markSession = true)
        }
        // A temporary passcode ends any parent session and leaves the restricted marker as it is;
        // the desktop launch announces the unlock end time.
        lockFragment.onTemporaryUnlockSuccess = {
            restrictedAppPasswordGateVisible = false
            isUnlocked = true
            passwordManager.clearUnlockSession()
            ForceLockEnforcer.cancel()
            UnlockAudit.log(this, UnlockAudit.Event.TEMPORARY_PASSCODE)
            launchOriginalLauncher(announceTimedUnlocked = true)
        }
        lockFragment.onCancelRequested = LockScreenCancelCallback(onLockScreenCancelRequested, this)
        // commitImmediately uses commitNow, so the lock fragment is in the container before
        // isShowingUnlockGate or the key handlers next look.
        replaceFragment(lockFragment, commitImmediately)
    }

    private fun tryLaunchChildModeIfAllowed(): Boolean {
        // A parent session gives false, so the force-lock caller clears it and locks. Only a timed
        // unlock with no parent session opens the desktop and gives true.
        if (passwordManager.isUnlockSessionActive()) return false
        if (passwordManager.isTemporaryUnlockActive()) {
            launchOriginalLauncher()
            return true
        }
        return false
    }

    private fun shouldForceLock(intent: Intent?): Boolean {
        // Needs both a password and the force-lock extra; a null intent or missing extra gives
        // false.
        return passwordManager.hasPassword() &&
            intent?.getBooleanExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, false) == true
    }

    private fun shouldEnterDesktopDirectly(intent: Intent?): Boolean {
        // No password check here: the caller combines this with hasPassword() being false, so any
        // of these entries skips the guide.
        return intent?.getBooleanExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, false) == true ||
            intent?.getBooleanExtra(WakeLaunchCoordinator.EXTRA_WAKE_LOCK, false) == true ||
            isLaunchedFromHome(intent)
    }

    private fun isWakeLockEntry(intent: Intent?): Boolean {
        return passwordManager.hasPassword() &&
            intent?.getBooleanExtra(WakeLaunchCoordinator.EXTRA_WAKE_LOCK, false) == true
    }

    /** @return true if the intent was a wake-lock entry and has been handled. */
    private fun handleWakeLockEntry(intent: Intent?, allowRelaunch: Boolean): Boolean {
        if (!isWakeLockEntry(intent)) return false
        // A wake entry always ends the parent session. A timed unlock survives it and returns to
        // the desktop with its end time announced; otherwise the watch-time decision runs.
        passwordManager.clearUnlockSession()
        if (passwordManager.isTemporaryUnlockActive()) {
            isUnlocked = true
            launchOriginalLauncher(announceTimedUnlocked = true)
        } else {
            showWakeChoiceOrLockScreen(allowRelaunch)
        }
        return true
    }

    private fun isShowingLockScreen(): Boolean {
        // Only the lock fragment counts here; the wake choice does not, so leaving it sets no
        // recovery.
        return supportFragmentManager.findFragmentById(R.id.fragment_container) is LockScreenFragment
    }

    internal fun isShowingGuideScreen(): Boolean {
        return supportFragmentManager.findFragmentById(R.id.fragment_container) is GuideFragment
    }

    private fun isShowingUnlockGate(): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)
        // Both the lock and the wake choice count as an unlock gate for key filtering.
        return fragment is LockScreenFragment || fragment is WakeUnlockChoiceFragment
    }

    private fun showRestrictedAppPasswordGateIfNeeded(allowRelaunch: Boolean = false): Boolean {
        // Needs both a password and the marker. The parent session is ended, and the gate refuses
        // timed unlocks; allowRelaunch becomes commitNow.
        if (passwordManager.hasPassword() && passwordManager.isRestrictedAppViolationPending()) {
            passwordManager.clearUnlockSession()
            showLockScreen(commitImmediately = allowRelaunch, allowTemporary = false)
            return true
        }
        return false
    }

    private fun showWakeChoiceOrLockScreen(allowRelaunch: Boolean = false) {
        // The filtered rules only feed the log line; the decision comes from
        // WatchTimePolicy.check.
        val rules = passwordManager.getWatchRules().filter { rule ->
            rule.enabled && rule.isValid()
        }
        val decision = WatchTimePolicy.check(passwordManager)
        Log.i(
            "KidTvLockUnlock",
            "showWakeChoice: rules=${rules.size} result=$decision tempActive=${passwordManager.isTemporaryUnlockActive()} parentActive=${passwordManager.isUnlockSessionActive()}",
        )
        when (decision) {
            is WatchTimePolicy.CheckResult.ActiveSession -> {
                // An active watch session is granted again. If the grant is refused at this point,
                // the lock screen is shown instead.
                if (WatchTimePolicy.grantIfAllowed(passwordManager) is WatchTimePolicy.Result.Allowed) {
                    isUnlocked = true
                    launchOriginalLauncher(announceTimedUnlocked = true)
                } else {
                    showLockScreen(commitImmediately = allowRelaunch)
                }
            }

            is WatchTimePolicy.CheckResult.ResumableSession,
            is WatchTimePolicy.CheckResult.CanStart -> {
                // A session that can start or resume clears any timed unlock, so the child must
                // pick Watch now again.
                passwordManager.clearTemporaryUnlock()
                showWakeUnlockChoice(allowRelaunch)
            }

            is WatchTimePolicy.CheckResult.NotAllowed -> {
                // Not allowed: a toast when a break is required, any timed unlock cleared, then
                // the lock screen.
                passwordManager.clearTemporaryUnlock()
                showBreakRequiredIfNeeded(decision.reason)
                showLockScreen(commitImmediately = allowRelaunch)
            }
        }
    }

    internal fun showWakeUnlockChoice(commitImmediately: Boolean = false) {
        // The choice screen is itself a locked state: keys are filtered and the task is pinned.
        isUnlocked = false
        LockTaskController.enter(this, lockTaskHost)
        val wakeFragment = WakeUnlockChoiceFragment()
        // Password unlock opens a lock that refuses timed codes; its cancel returns to this choice
        // screen.
        wakeFragment.onPasswordUnlock = {
            showLockScreen(
                allowTemporary = false,
                onLockScreenCancelRequested = WakeUnlockChoiceCallback(this),
            )
        }
        wakeFragment.onWatchNow = {
            val result = WatchTimePolicy.grantIfAllowed(passwordManager)
            if (result is WatchTimePolicy.Result.Allowed) {
                isUnlocked = true
                ForceLockEnforcer.cancel()
                UnlockAudit.log(this, UnlockAudit.Event.WATCH_SESSION, "until=${result.untilMillis}")
                launchOriginalLauncher(announceTimedUnlocked = true)
            } else if (result is WatchTimePolicy.Result.NotAllowed) {
                showBreakRequiredIfNeeded(result.reason)
                passwordManager.clearTemporaryUnlock()
                showLockScreen()
            }
        }
        replaceFragment(wakeFragment, commit = commitImmediately)
    }

    private fun showBreakRequiredIfNeeded(reason: WatchTimePolicy.Result.NotAllowedReason) {
        // Only BREAK_REQUIRED produces a toast; other reasons stay silent.
        if (reason == WatchTimePolicy.Result.NotAllowedReason.BREAK_REQUIRED) {
            TvToast.show(this, R.string.watch_time_break_required, Toast.LENGTH_SHORT)
        }
    }

    private fun showChangePasswordFlow() {
        val verifyFragment = ChangePasswordFragment()
        // Verify-only mode: the right password clears the restricted marker, allows accessibility
        // settings, logs the entry and opens the guide with its update check.
        verifyFragment.verifyOnly = true
        verifyFragment.onVerified = {
            passwordManager.clearRestrictedAppViolationPending()
            passwordManager.grantAccessibilitySettingsBypass()
            UnlockAudit.log(this, UnlockAudit.Event.PERMANENT_VERIFIED_SETTINGS)
            checkForGuideUpdate()
        }
        verifyFragment.onCancel = {
            val unlockedBeforeOpeningSettings = passwordManager.isTemporaryUnlockActive() ||
                passwordManager.isUnlockSessionActive()
            if (unlockedBeforeOpeningSettings) {
                UnlockAudit.log(this, UnlockAudit.Event.SETTINGS_CANCEL_TO_DESKTOP)
                // A successful temporary unlock is still an unlocked session. Cancel
                // closes the password gate and returns to the child desktop; only a
                // real locked parent entry must remain locked after Cancel.
                launchOriginalLauncher()
            } else {
                UnlockAudit.log(this, UnlockAudit.Event.SETTINGS_CANCEL_STAY_LOCKED)
                // The lock is committed synchronously before forced locking starts, so enforcement
                // already finds the lock screen in place.
                showLockScreen(commitImmediately = true)
                ForceLockEnforcer.enforce(this, "settings_cancel")
            }
        }
        replaceFragment(verifyFragment)
    }

    private fun hasConfiguredRealLauncher(): Boolean {
        // A saved component pointing at this app's own package does not count; nothing saved gives
        // false.
        val saved = passwordManager.getOriginalLauncherComponent() ?: return false
        return saved.packageName != packageName
    }

    internal fun returnToRestrictedChildDesktop(): Boolean {
        // Gives false only when no marker is pending; otherwise true, whether the desktop opened
        // or the fallback ran.
        if (!passwordManager.isRestrictedAppViolationPending()) return false

        // Returning to the real desktop ends this restricted-app event.
        passwordManager.clearRestrictedAppViolationPending()
        passwordManager.clearUnlockSession()
        restrictedAppPasswordGateVisible = false
        restrictedAppPasswordGateShownAtElapsedMs = 0L
        // Marked unlocked so the key handlers stop filtering during the hand-off; a failed launch
        // sets it back to false.
        isUnlocked = true
        LockTaskController.exit(lockTaskHost)
        if (LauncherNavigator.launchOriginalLauncher(this, false)) {
            finish()
            return true
        }

        isUnlocked = false
        // Failure fallback: a toast, a forced re-detection of the real launcher, then the
        // restricted gate shown again with commitNow.
        TvToast.show(this, R.string.original_launcher_unavailable, Toast.LENGTH_LONG)
        detectAndSaveOriginalLauncher(force = true)
        showLockScreen(commitImmediately = true, allowTemporary = false)
        return true
    }

    private fun saveRealLauncherAndContinueHomeSetup(component: ComponentName) {
        // Saved first; then setup finishes at once if this app is already the default home, or the
        // default-home instructions are shown.
        passwordManager.saveOriginalLauncherComponent(component)
        val isKidDefault = DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(this)
        if (isKidDefault) {
            DiagnosticLogs.logInfo(
                HOME_SETUP_TAG,
                "event=SAVE_REAL_LAUNCHER saved=${component.flattenToString()} next=finish isKidDefault=true",
            )
            finishHomeSetupAndLaunch()
        } else {
            DiagnosticLogs.logInfo(
                HOME_SETUP_TAG,
                "event=SAVE_REAL_LAUNCHER saved=${component.flattenToString()} next=show_default_home_guide isKidDefault=false",
            )
            showDefaultHomeGuideScreen()
        }
    }

    private fun showRealLauncherSelectionScreen() {
        val pickerFragment = RealLauncherSelectionFragment()
        // The picked component goes through the same save-and-continue path as an auto-saved
        // default home.
        pickerFragment.onLauncherSelected = { component ->
            saveRealLauncherAndContinueHomeSetup(component)
        }
        replaceFragment(pickerFragment)
    }

    private fun showSuccessIfDefaultHomeConfirmed(): Boolean {
        // Acts when either this instance opened the settings or the pending flag kept by
        // PasswordManager is set. Otherwise it gives false and routing goes on.
        if (!waitingForDefaultHomeConfirmation && !passwordManager.isDefaultHomeSetupPending()) {
            return false
        }
        // Still not the default home: both flags stay set, so the next resume checks again.
        if (!DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(this)) {
            DiagnosticLogs.logWarn(
                HOME_SETUP_TAG,
                "event=DEFAULT_HOME_PENDING_NOT_ACCEPTED pending=true isKidDefault=false " +
                    "currentDefault=${currentDefaultHomeFlattened()}",
            )
            return false
        }

        DiagnosticLogs.logInfo(
            HOME_SETUP_TAG,
            "event=DEFAULT_HOME_CONFIRMED pending=true isKidDefault=true " +
                "saved=${savedRealLauncherFlattened()} currentDefault=${currentDefaultHomeFlattened()}",
        )
        // Both flags are cleared before launching, so a later resume does not finish setup a
        // second time.
        waitingForDefaultHomeConfirmation = false
        passwordManager.setDefaultHomeSetupPending(false)
        finishHomeSetupAndLaunch()
        return true
    }

    private fun openDefaultHomeSettings() {
        val isKidDefault = DefaultHomeSettingsNavigator.isKidTvLockDefaultHome(this)
        // The flags are set only when some settings screen actually opened; otherwise the pending
        // flag is cleared and the user gets a toast.
        if (DefaultHomeSettingsNavigator.openBestEffort(this)) {
            waitingForDefaultHomeConfirmation = true
            passwordManager.setDefaultHomeSetupPending(true)
            DiagnosticLogs.logInfo(
                HOME_SETUP_TAG,
                "event=OPEN_DEFAULT_HOME_SETTINGS opened=true isKidDefault=$isKidDefault",
            )
        } else {
            passwordManager.setDefaultHomeSetupPending(false)
            DiagnosticLogs.logWarn(
                HOME_SETUP_TAG,
                "event=OPEN_DEFAULT_HOME_SETTINGS opened=false isKidDefault=$isKidDefault",
            )
            TvToast.show(this, R.string.default_home_settings_unavailable, Toast.LENGTH_LONG)
        }
    }

    private fun finishHomeSetupAndLaunch() {
        // Finishing setup counts as a parent entry: unlocked, pending flag cleared, marked
        // session.
        isUnlocked = true
        passwordManager.setDefaultHomeSetupPending(false)
        launchOriginalLauncher(markSession = true)
    }

    private fun launchOriginalLauncher(
        markSession: Boolean = false,
        announceTimedUnlocked: Boolean = false,
    ) {
        // Lock task is left before launching so the real launcher can come to the front.
        LockTaskController.exit(lockTaskHost)
        val savedLauncher = savedRealLauncherFlattened()
        // Both session states are read before the launch, since they feed the log and the fallback
        // choice.
        val temporaryActive = passwordManager.isTemporaryUnlockActive()
        val parentActive = passwordManager.isUnlockSessionActive()
        if (markSession) WakeLaunchCoordinator.activate(this)
        if (announceTimedUnlocked && temporaryActive) {
            UnlockStatusAnnouncer.announceTimedUnlocked(this, passwordManager.getTemporaryUnlockUntil())
        }
        // On success this activity finishes; on failure the fallback below picks the next screen.
        val ok = LauncherNavigator.launchOriginalLauncher(this, markSession)
        UnlockAudit.log(
            this,
            UnlockAudit.Event.LAUNCH_DESKTOP,
            "markSession=$markSession temporary=$temporaryActive parentSession=$parentActive target=$savedLauncher ok=$ok",
        )
        if (ok) {
            finish()
        } else {
            DiagnosticLogs.logWarn(
                HOME_SETUP_TAG,
                "event=LAUNCH_DESKTOP target=$savedLauncher ok=false",
            )
            TvToast.show(this, R.string.original_launcher_unavailable, Toast.LENGTH_LONG)
            detectAndSaveOriginalLauncher(force = true)
            // The fallback keeps a locked device locked, and a timed unlock (a temporary
            // passcode or a watch session) is no parent check: its lock refuses timed unlocks, so
            // it does not launch again. When unlocked by the parent or with no password, the
            // guide is shown instead.
            if ((!isUnlocked || (temporaryActive && !markSession)) && passwordManager.hasPassword()) {
                // Example: a timed unlock with markSession false and isUnlocked true still goes to
                // a lock, with allowTemporary false, so the failed launch is not retried by the
                // same timed code.
                showLockScreen(commitImmediately = true, allowTemporary = !temporaryActive)
            } else {
                showGuideScreen()
            }
        }
    }

    private fun replaceFragment(fragment: androidx.fragment.app.Fragment, commit: Boolean = false) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
        // commitNow applies the change synchronously; commit only schedules it, so a later check
        // in the same message may still see the old fragment.
        if (commit) transaction.commitNow() else transaction.commit()
    }

    private fun detectAndSaveOriginalLauncher(force: Boolean = false) {
        // Unless forced, a saved launcher whose package is not excluded is kept as it is.
        val savedLauncher = passwordManager.getOriginalLauncherComponent()
        if (!force && savedLauncher != null && !isExcludedPackage(savedLauncher.packageName)) {
            return
        }

        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Every activity that handles Home is a candidate; entries without activityInfo are
        // dropped.
        val candidates = packageManager.queryIntentActivities(intent, 0)
            .mapNotNull { resolveInfo ->
                resolveInfo.activityInfo?.let { activityInfo ->
                    LauncherResolver.LauncherCandidate(activityInfo.packageName, activityInfo.name)
                }
            }

        // A null selection leaves whatever launcher was saved before.
        LauncherResolver.selectOriginalLauncherComponent(candidates, packageName)?.let {
            passwordManager.saveOriginalLauncherComponent(it)
        }
    }

    private fun isExcludedPackage(packageNameToCheck: String): Boolean {
        return LauncherResolver.isExcludedPackage(packageNameToCheck, packageName)
    }

    /**
     * For log lines only: the saved component, else the saved launcher string, else "none".
     */
    private fun savedRealLauncherFlattened(): String = passwordManager.getOriginalLauncherComponent()
        ?.flattenToString()
        ?: passwordManager.getOriginalLauncher()
        ?: "none"

    private fun currentDefaultHomeFlattened(): String {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // "none" when no activity resolves for Home.
        return intent.resolveActivity(packageManager)?.flattenToString() ?: "none"
    }

    private fun resolveCurrentDefaultRealLauncherComponent(): ComponentName? {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val component = intent.resolveActivity(packageManager) ?: return null
        // Gives null when nothing resolves or when the resolved package is excluded, such as this
        // app.
        return component.takeUnless { isExcludedPackage(it.packageName) }
    }

    private fun syncDefaultHomeCandidateState() {
        // Always enables the candidate; it is never turned off here.
        setDefaultHomeCandidateEnabled(true)
    }

    private fun setDefaultHomeCandidateEnabled(enabled: Boolean) {
        DefaultHomeCandidateController.INSTANCE.setEnabled(this, enabled)
    }
    companion object {
        /**
         * Home intents that arrive within 800 ms of the restricted gate appearing re-show the gate
         * instead of leaving it.
         */
        private const val RESTRICTED_GATE_HOME_INTENT_GRACE_MS = 800L
        private const val HOME_SETUP_TAG = "HomeSetup"
    }
}
