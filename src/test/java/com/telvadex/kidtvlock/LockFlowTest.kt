/*
 * Drives MainActivity's lock, setup and passcode flows under Robolectric, each test starting from
 * Tv.newTv(). Tests launch with an "applist" or "home" intent, enter codes with Tv.type and remote
 * keys with Tv.press, and move the clock with Tv.passTime so delayed prompts, retries and lockouts
 * run out. Checks read the fragment in R.id.fragment_container, on-screen texts, filled passcode
 * dots, lock task mode, stored passwords and the intents recorded as started.
 */
package com.telvadex.kidtvlock

import android.app.ActivityManager
import android.view.KeyEvent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvadex.kidtvlock.ui.ChangePasswordFragment
import com.telvadex.kidtvlock.ui.GuideFragment
import com.telvadex.kidtvlock.ui.LockScreenFragment
import com.telvadex.kidtvlock.ui.SetupFragment
import com.telvadex.kidtvlock.ui.SuccessFragment
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import com.umeng.commonsdk.UMConfigure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LockFlowTest {
    @Before
    fun setUp() {
        Tv.newTv()
    }

    private fun screen(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Counts ImageView dots whose drawable is neither the empty dot nor the cursor dot, skipping
     * TextView children; after typing "UU" this gives 2.
     */
    private fun filledDots(activity: MainActivity): Int {
        val row = activity.findViewById<LinearLayout>(R.id.dots_container)
        return (0 until row.childCount).map { row.getChildAt(it) }.filterIsInstance<ImageView>()
            .count { shadowOf(it.drawable).createdFromResId != R.drawable.dot_empty && shadowOf(it.drawable).createdFromResId != R.drawable.dot_cursor }
    }

    private fun lockTaskState() = Tv.app.getSystemService(ActivityManager::class.java).lockTaskModeState

    /**
     * A TV with passcode UUDDLR launched through the home intent, which opens on the lock screen
     * in lock task mode.
     */
    private fun locked(): MainActivity {
        Tv.newTv(passcode = "UUDDLR")
        return Tv.launch("home").get()
    }

    @Test
    fun appStartSetsUpLogsAnalyticsAndExceptionHandlerAndShowsGuide() {
        // Resetting the logs and calling onCreate again reruns app startup, so its logging,
        // analytics and crash handler setup is observed from scratch.
        DiagnosticLogs.resetForTest()
        Tv.app.onCreate()
        DiagnosticLogs.enableFor3Days()
        assertTrue(DiagnosticLogs.isEnabled())
        assertEquals("YOUR_UMENG_APP_KEY", UMConfigure.sAppkey)
        val activity = Tv.launch("applist").get()
        assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.endsWith("DiagnosticExceptionHandler\$Handler"))
        assertTrue(screen(activity) is GuideFragment)
        assertEquals("Lock this TV for your child", text(activity, R.id.guide_text))
    }

    @Test
    fun firstSetupTakesSixKeysTwiceThenHandsOverToTheRealLauncher() {
        val controller = Tv.launch("applist")
        val activity = controller.get()
        Tv.press(activity, "CENTER")
        assertTrue(screen(activity) is SetupFragment)
        Tv.type(activity, "UUDDLR")
        Tv.type(activity, "UUDDLL")
        assertEquals(activity.getString(R.string.password_mismatch), text(activity, R.id.instruction_text))
        // The mismatch message stays for about two seconds; after 2,100 ms the set-password prompt
        // is back.
        Tv.passTime(2_100)
        assertEquals(activity.getString(R.string.set_password), text(activity, R.id.instruction_text))
        // Leaving the screen right after a mismatch: the prompt's delayed reset finds no screen.
        Tv.type(activity, "UUDDLR")
        Tv.type(activity, "UUDDLL")
        // A new intent arrives while the mismatch reset is still pending; the passTime after it
        // runs that reset, which must cope with the setup screen being gone.
        controller.newIntent(Tv.intent("applist"))
        Tv.passTime(2_100)
        Tv.press(activity, "CENTER")
        Tv.type(activity, "RRLLUD")
        Tv.type(activity, "RRLLUD")
        assertTrue(screen(activity) is SuccessFragment)
        assertTrue(Tv.passwords().verifyPassword("RRLLUD"))

        Tv.press(activity, "CENTER")
        assertEquals(activity.getString(R.string.default_home_setup_title), text(activity, R.id.success_text))
        Tv.press(activity, "CENTER")
        // The success screen leads to the home settings; once the app is the default home and
        // resumes, it starts the real launcher, finishes and opens an unlock session.
        assertEquals("android.settings.HOME_SETTINGS", shadowOf(Tv.app).nextStartedActivity.action)
        // In the settings the parent picks Kid TV Lock as the home app, then comes back.
        Tv.makeKidTvLockDefaultHome()
        controller.pause().resume()
        Tv.idle()
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
        assertTrue(activity.isFinishing)
        assertTrue(Tv.passwords().isUnlockSessionActive())
    }

    @Test
    fun lockScreenUnlocksWithTheCodeAndLocksOutAfterFiveWrongTries() {
        val activity = locked()
        assertTrue(screen(activity) is LockScreenFragment)
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, lockTaskState())
        // MENU is consumed on the lock screen: dispatchKeyEvent returns true.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)))

        Tv.type(activity, "UU")
        assertEquals(2, filledDots(activity))
        // BACK erases the last key, taking 2 filled dots to 1; the second BACK clears the other.
        Tv.press(activity, "BACK")
        assertEquals(1, filledDots(activity))
        Tv.press(activity, "BACK")

        // Each wrong code lowers the tries left, so attempt 1 shows the plural for 4 and attempt 4
        // the plural for 1; the 400 ms pause lets the error clear before the next try.
        for (attempt in 1..4) {
            Tv.type(activity, "LLLLLL")
            assertEquals(
                activity.resources.getQuantityString(R.plurals.password_wrong, 5 - attempt, 5 - attempt),
                text(activity, R.id.status_text)
            )
            Tv.passTime(400)
        }
        // The fifth wrong code starts a lockout, during which even the right code is refused and
        // the activity stays open.
        Tv.type(activity, "LLLLLL")
        Tv.passTime(1_000)
        assertTrue(text(activity, R.id.status_text).startsWith("Too many tries"))
        Tv.type(activity, "UUDDLR")
        assertTrue(Tv.passwords().isLockedOut())
        assertFalse(activity.isFinishing)

        // After 31 s the lockout has ended, so the right code starts the launcher and leaves lock
        // task mode.
        Tv.passTime(31_000)
        Tv.type(activity, "UUDDLR")
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, lockTaskState())
        assertTrue(Tv.passwords().isUnlockSessionActive())
    }

    @Test
    fun changePasswordVerifiesThenTakesANewCodeTwice() {
        Tv.passwords().savePassword("UUDDLR")
        val activity = Tv.launch("applist").get()
        assertTrue(screen(activity) is ChangePasswordFragment)
        Tv.type(activity, "UUDDLR")
        Tv.idle()
        assertTrue(screen(activity) is GuideFragment)
        assertEquals(activity.getString(R.string.guide_btn_change), text(activity, R.id.btn_action))
        Tv.press(activity, "CENTER")
        Tv.type(activity, "LRLRLR")
        Tv.passTime(400)
        // A mismatch starts over; keys typed while its message shows stay on the dots.
        Tv.type(activity, "UUUUUU")
        Tv.type(activity, "LR")
        Tv.passTime(2_400)
        assertEquals(2, filledDots(activity))
        Tv.type(activity, "LRLR")
        Tv.passTime(400)
        Tv.type(activity, "LRLRLR")
        assertTrue(screen(activity) is SuccessFragment)
        assertEquals(activity.getString(R.string.password_changed), text(activity, R.id.success_text))
        assertTrue(Tv.passwords().verifyPassword("LRLRLR"))
    }

    @Test
    fun cancellingTheParentCheckStaysLockedUnlessATimedUnlockRuns() {
        // With auto start on, BACK on the parent check returns to the lock screen and, within 200
        // ms, relaunches the app with FORCE_LOCK set.
        Tv.newTv(passcode = "UUDDLR")
        Tv.passwords().setAutoStartEnabled(true)
        val activity = Tv.launch("applist").get()
        Tv.press(activity, "BACK")
        assertTrue(screen(activity) is LockScreenFragment)
        Tv.passTime(200)
        val relaunch = shadowOf(Tv.app).nextStartedActivity
        assertTrue(relaunch.getBooleanExtra("com.telvadex.kidtvlock.extra.FORCE_LOCK", false))

        // A 60-second temporary unlock changes the outcome: BACK then starts the real launcher.
        Tv.passwords().grantTemporaryUnlock(60_000)
        val second = Tv.launch("applist").get()
        Tv.press(second, "BACK")
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
    }
}
