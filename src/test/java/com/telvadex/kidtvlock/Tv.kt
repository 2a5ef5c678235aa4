package com.telvadex.kidtvlock

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import com.telvadex.kidtvlock.service.KidTvLockAccessibilityService
import com.telvadex.kidtvlock.ui.GuideFragment
import com.telvadex.kidtvlock.util.AccessibilityHomeFallbackController
import com.telvadex.kidtvlock.util.AccessibilityRelockController
import com.telvadex.kidtvlock.util.AppPolicyClassifier
import com.telvadex.kidtvlock.util.AppUpdateChecker
import com.telvadex.kidtvlock.util.DirectionKey
import com.telvadex.kidtvlock.util.ForceLockEnforcer
import com.telvadex.kidtvlock.util.PasswordManager
import com.telvadex.kidtvlock.util.RuntimeBroadcastWakeLaunchStrategy
import com.telvadex.kidtvlock.util.TemporaryUnlockRelockScheduler
import com.telvadex.kidtvlock.util.WakeLaunchCoordinator
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The host's part for tests and the start command: intents, remote keys, a launcher, the screen. */
object Tv {
    const val LAUNCHER_PACKAGE = "com.example.tvlauncher"
    val launcher = ComponentName(LAUNCHER_PACKAGE, "$LAUNCHER_PACKAGE.HomeActivity")
    val settings = ComponentName("com.android.tv.settings", "com.android.tv.settings.MainSettings")

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Process-wide singletons outlive Robolectric's per-test application; they are pointed at the
     * new one, and background work (update check, QR codes) runs inline.
     */
    fun reset() {
        // A TV has a remote, not a touch screen.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        PasswordManager.resetCacheForTest()
        DiagnosticLogs.resetForTest()
        DiagnosticLogs.init(app)
        ForceLockEnforcer.resetForTest()
        AccessibilityRelockController.INSTANCE.setPerformerForTest(null)
        AccessibilityHomeFallbackController.INSTANCE.setStarterForTest(null)
        AppPolicyClassifier.INSTANCE.resetCacheForTest()
        RuntimeBroadcastWakeLaunchStrategy.deactivate(app)
        TemporaryUnlockRelockScheduler.cancel(app)
        WakeLaunchCoordinator.resetTimedResumeAnnounceForTest()
        AppUpdateChecker.resetTestOverrides()
        AppUpdateChecker.runAsync = { it() }
        AppUpdateChecker.fetchUpdateOverride = { null }
        GuideFragment.resetTestOverrides()
        GuideFragment.runQrLoadAsync = { it() }
    }

    /** The TV's wall clock, which the app reads and passTime moves. */
    fun now(): Long = org.robolectric.shadows.ShadowSystem.currentTimeMillis()

    /** A new TV with its own launcher; with a passcode set, the lock is in place. */
    fun newTv(passcode: String? = null) {
        reset()
        grantPermissions()
        installLauncher()
        installSettings()
        if (passcode != null) {
            passwords().savePassword(passcode)
            passwords().saveOriginalLauncherComponent(launcher)
        }
    }

    fun passwords(): PasswordManager = PasswordManager.create(app)

    /** Lets time pass on the TV's clocks, running what falls due: alarms earliest first, each at its time. */
    fun passTime(ms: Long) {
        val end = now() + ms
        val alarmManager = app.getSystemService(android.app.AlarmManager::class.java)
        while (true) {
            val due = shadowOf(alarmManager).scheduledAlarms
                .filter { it.triggerAtTime <= end }.minByOrNull { it.triggerAtTime } ?: break
            ShadowLooper.idleMainLooper(maxOf(0, due.triggerAtTime - now()), java.util.concurrent.TimeUnit.MILLISECONDS)
            alarmManager.cancel(due.operation)
            due.operation!!.send()
            idle()
        }
        ShadowLooper.idleMainLooper(maxOf(0, end - now()), java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
        )
    }

    /** A real launcher installed on the TV, answering HOME. */
    fun installLauncher(component: ComponentName = launcher) {
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        })
    }

    /** The TV's Settings app, with the screens that the app opens. */
    fun installSettings() {
        shadowOf(app.packageManager).addActivityIfNotPresent(settings)
        for (action in listOf(Settings.ACTION_SETTINGS, Settings.ACTION_HOME_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS)) {
            shadowOf(app.packageManager).addIntentFilterForActivity(settings, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
    }

    /** The parent turns the Kid TV Lock service on in the accessibility settings; the system connects it. */
    fun connectAccessibilityService(): KidTvLockAccessibilityService {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, KidTvLockAccessibilityService::class.java).flattenToString())
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        val service = Robolectric.setupService(KidTvLockAccessibilityService::class.java)
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        idle()
        return service
    }

    /** Another app's window comes to the front, as the accessibility service hears of it. */
    fun showWindow(service: KidTvLockAccessibilityService, packageName: String, className: String = "$packageName.Main") {
        val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
        event.packageName = packageName
        event.className = className
        service.onAccessibilityEvent(event)
        idle()
    }

    /** The system's package installer, which opens downloaded APKs. */
    fun installPackageInstaller() {
        val installer = ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart")
        shadowOf(app.packageManager).addActivityIfNotPresent(installer)
        shadowOf(app.packageManager).addIntentFilterForActivity(installer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("application/vnd.android.package-archive")
        })
    }

    /** The parent picks Kid TV Lock as the TV's home app ("always"). */
    fun makeKidTvLockDefaultHome() {
        app.packageManager.addPreferredActivity(
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) },
            IntentFilter.MATCH_CATEGORY_EMPTY,
            arrayOf(launcher),
            ComponentName(app, "com.telvadex.kidtvlock.DefaultHomeActivity")
        )
    }

    fun intent(entry: String): Intent {
        val intent = Intent(Intent.ACTION_MAIN).setClass(app, MainActivity::class.java)
        when (entry) {
            "applist" -> intent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            "home" -> intent.addCategory(Intent.CATEGORY_HOME)
            "forcelock" -> intent.putExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, true)
            "wake" -> intent.putExtra(WakeLaunchCoordinator.EXTRA_WAKE_LOCK, true)
                .putExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, true)
            else -> error("unknown entry $entry")
        }
        return intent
    }

    fun launch(entry: String): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent(entry)).setup().also { idle() }

    fun idle() = ShadowLooper.idleMainLooper()

    fun keyCode(name: String): Int = when (name.uppercase()) {
        "U", "UP" -> KeyEvent.KEYCODE_DPAD_UP
        "D", "DOWN" -> KeyEvent.KEYCODE_DPAD_DOWN
        "L", "LEFT" -> KeyEvent.KEYCODE_DPAD_LEFT
        "R", "RIGHT" -> KeyEvent.KEYCODE_DPAD_RIGHT
        "CENTER", "OK" -> KeyEvent.KEYCODE_DPAD_CENTER
        "ENTER" -> KeyEvent.KEYCODE_ENTER
        "BACK" -> KeyEvent.KEYCODE_BACK
        "HOME" -> KeyEvent.KEYCODE_HOME
        else -> KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
    }

    private const val FRAME_MS = 17L

    private val focusDirections = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP,
        KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
    )

    /** One press (down and up) of each key, as the remote sends it to the focused window. */
    fun press(activity: MainActivity, vararg keys: String) {
        for (key in keys) {
            val code = keyCode(key)
            // A frame passes first, so a screen just shown is laid out before the key arrives.
            ShadowLooper.idleMainLooper(FRAME_MS, java.util.concurrent.TimeUnit.MILLISECONDS)
            // Keys go to the window in front: a dialog's, else the activity's.
            val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val decor = dialog?.window?.decorView ?: activity.window.decorView
            val handled = decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            // Unhandled D-pad keys move the focus, as the window's view root does.
            val direction = focusDirections[code]
            if (!handled && direction != null) decor.findFocus()?.focusSearch(direction)?.requestFocus(direction)
            decor.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            idle()
        }
    }

    /** A passcode such as "UUDDLR" typed on the D-pad. */
    fun type(activity: MainActivity, code: String) =
        press(activity, *code.map { DirectionKey.fromCode(it)!!.name }.toTypedArray())

    /** What a phone's camera reads off a QR code on the screen. */
    fun scan(bitmap: android.graphics.Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = com.google.zxing.RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // The bitmap is the code alone; read as such, no payload fails to be found.
        return com.google.zxing.qrcode.QRCodeReader()
            .decode(com.google.zxing.BinaryBitmap(com.google.zxing.common.HybridBinarizer(source)),
                mapOf(com.google.zxing.DecodeHintType.PURE_BARCODE to true)).text
    }

    /** The texts on screen, in layout order, of visible views. */
    fun texts(root: View): List<String> {
        val out = mutableListOf<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) out.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        return out
    }
}
