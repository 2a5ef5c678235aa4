package com.telvadex.kidtvlock

import android.accessibilityservice.AccessibilityService
import android.view.KeyEvent
import com.telvadex.kidtvlock.service.KidTvLockAccessibilityService
import com.telvadex.kidtvlock.ui.LockScreenFragment
import com.telvadex.kidtvlock.util.WakeLaunchCoordinator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityTest {
    private lateinit var service: KidTvLockAccessibilityService

    @Before
    fun setUp() {
        Tv.newTv(passcode = "UUDDLR")
        Tv.passwords().setAccessibilityHomeFallbackEnabled(true)
        service = Tv.connectAccessibilityService()
        shadowOf(Tv.app).clearNextStartedActivities()
    }

    private fun windowOf(packageName: String, className: String = "$packageName.Main") = Tv.showWindow(service, packageName, className)

    /** A key as the system hands it to the filtering service first. */
    private fun key(code: Int): Boolean {
        val onKeyEvent = AccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
        onKeyEvent.isAccessible = true
        val handled = onKeyEvent.invoke(service, KeyEvent(KeyEvent.ACTION_DOWN, code)) as Boolean
        Tv.idle()
        return handled
    }

    private fun lockRelaunched(): Boolean {
        val intent = shadowOf(Tv.app).nextStartedActivity ?: return false
        shadowOf(Tv.app).clearNextStartedActivities()
        return intent.component?.className == MainActivity::class.java.name &&
            intent.getBooleanExtra(WakeLaunchCoordinator.EXTRA_FORCE_LOCK, false)
    }

    @Test
    fun duringATimedUnlockAnAppOutsideTheListForcesTheLockThatTakesOnlyThePermanentCode() {
        Tv.passwords().saveRestrictedAppAllowedPackages(setOf("com.example.allowed"))
        Tv.passwords().grantTemporaryUnlock(30 * 60_000L)
        windowOf("com.example.allowed")
        assertFalse(lockRelaunched())
        windowOf("com.example.games")
        assertTrue(Tv.passwords().isRestrictedAppViolationPending())
        assertTrue(lockRelaunched())

        val controller = Tv.launch("forcelock")
        val activity = controller.get()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is LockScreenFragment)
        Tv.press(activity, "CENTER")
        assertEquals(activity.getString(R.string.enter_password), activity.findViewById<android.widget.TextView>(R.id.title_text).text)

        // Home right after the gate shows brings it back; a later Home returns to the child's desktop.
        controller.newIntent(Tv.intent("home"))
        Tv.idle()
        assertTrue(Tv.passwords().isRestrictedAppViolationPending())
        Tv.passTime(1_000)
        controller.newIntent(Tv.intent("home"))
        Tv.idle()
        assertFalse(Tv.passwords().isRestrictedAppViolationPending())
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
    }

    @Test
    fun backOnTheGateReturnsToTheChildDesktop() {
        Tv.passwords().markRestrictedAppViolationPending("com.example.games")
        val activity = Tv.launch("forcelock").get()
        Tv.press(activity, "BACK")
        assertFalse(Tv.passwords().isRestrictedAppViolationPending())
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
    }

    @Test
    fun anyAppWhileFullyLockedIsSentBackToTheLock() {
        windowOf("com.android.systemui")
        assertFalse(lockRelaunched())
        windowOf("com.example.games")
        assertTrue(lockRelaunched())
    }

    @Test
    fun accessibilitySettingsGetBackThenHomeUnlessTheParentJustUnlocked() {
        Tv.passwords().markUnlockSessionActive()
        // The system interrupts the service's feedback; the service keeps running.
        service.onInterrupt()
        windowOf("com.android.tv.settings", "com.android.tv.settings.accessibility.AccessibilityActivity")
        Tv.passTime(200)
        assertEquals(
            listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
            shadowOf(service).globalActionsPerformed
        )
        Tv.passwords().grantAccessibilitySettingsBypass()
        windowOf("com.android.tv.settings", "com.android.tv.settings.accessibility.AccessibilityActivity")
        Tv.passTime(200)
        assertEquals(2, shadowOf(service).globalActionsPerformed.size)
    }

    @Test
    fun homeKeyRelaunchesTheLockOnceWithinTheDebounce() {
        Tv.passTime(600)
        assertTrue(key(KeyEvent.KEYCODE_HOME))
        assertTrue(lockRelaunched())
        Tv.passTime(100)
        assertTrue(key(KeyEvent.KEYCODE_HOME))
        assertFalse(lockRelaunched())
        Tv.passTime(600)
        key(KeyEvent.KEYCODE_HOME)
        assertTrue(lockRelaunched())
    }

    @Test
    fun fullyLockedGuardKeepsForcingTheLock() {
        Tv.passwords().setAccessibilityHomeFallbackEnabled(false)
        Tv.passwords().setAutoStartEnabled(true)
        assertTrue(key(KeyEvent.KEYCODE_APP_SWITCH))
        assertTrue(lockRelaunched())
        Tv.passTime(2_000)
        assertTrue(lockRelaunched())
        assertEquals(5, shadowOf(service).globalActionsPerformed.count { it == AccessibilityService.GLOBAL_ACTION_HOME })

        Tv.passwords().grantTemporaryUnlock(60_000)
        assertFalse(key(KeyEvent.KEYCODE_APP_SWITCH))
        assertNull(shadowOf(Tv.app).nextStartedActivity)
    }
}
