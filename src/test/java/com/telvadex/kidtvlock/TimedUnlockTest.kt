/*
 * Exercises the time-limited unlock paths on a new TV locked with UUDDLR and its own launcher
 * saved. These cover checking codes made by a phone, unlocking from the lock screen, the reminder
 * and the relock by alarm, wrong codes and a launcher that can't start. They also cover watch
 * sessions started from the wake screen and what screen on does. phoneCode builds the phone's code
 * on its own, so the verifier is checked against a separate computation. Tv.passTime moves the
 * clocks and fires due alarms earliest first, which lets the reminder and relock alarms run as the
 * clock passes them.
 */
package com.telvadex.kidtvlock

import android.content.Intent
import android.os.PowerManager
import com.telvadex.kidtvlock.ui.LockScreenFragment
import com.telvadex.kidtvlock.ui.WakeUnlockChoiceFragment
import com.telvadex.kidtvlock.util.AccessibilityRelockController
import com.telvadex.kidtvlock.util.TemporaryPasscodeVerifier
import com.telvadex.kidtvlock.util.TemporaryUnlockPurpose
import com.telvadex.kidtvlock.util.WatchRule
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TimedUnlockTest {
    /**
     * Codes belong to 5-minute windows; the window index is milliseconds divided by 300,000.
     */
    private val window = 5 * 60 * 1000L

    @Before
    fun setUp() {
        Tv.newTv(passcode = "UUDDLR")
    }

    /** The phone's side of kidtvlock-offline-v1, computed here on its own. */
    private fun phoneCode(secret: String, label: String, windowIndex: Long): String {
        // HMAC-SHA256 is keyed with the URL-safe base64 secret and run over the prefix, label and
        // window index. The low two bits of each of the first 8 hash bytes pick U, D, L or R,
        // giving an 8-key code.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(Base64.getUrlDecoder().decode(secret), "HmacSHA256"))
        val hash = mac.doFinal("kidtvlock-offline-v1|$label|$windowIndex".toByteArray())
        return (0 until 8).joinToString("") { "UDLR"[hash[it].toInt() and 3].toString() }
    }

    private fun screen(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    @Test
    fun verifierTakesTheCurrentAndPreviousWindowForTheRightPurposeOnly() {
        val secret = Tv.passwords().ensureTemporaryUnlockBinding().sharedSecret
        val now = 1_800_000_000_000L
        // The window index: 1,800,000,000,000 / 300,000 = 6,000,000.
        val current = now / window
        // The label 60m maps to the 60-minute purpose.
        val match = TemporaryPasscodeVerifier.verify(secret, now, phoneCode(secret, "60m", current))!!
        assertEquals(TemporaryUnlockPurpose.UNLOCK_60_MINUTES, match.purpose)
        assertEquals(current, match.matchedWindow)
        // The previous window still matches, but two windows back does not. An unknown label 90m
        // gives null, and so does a code cut to 6 keys.
        assertEquals(current - 1, TemporaryPasscodeVerifier.verify(secret, now, phoneCode(secret, "30m", current - 1))!!.matchedWindow)
        assertNull(TemporaryPasscodeVerifier.verify(secret, now, phoneCode(secret, "30m", current - 2)))
        assertNull(TemporaryPasscodeVerifier.verify(secret, now, phoneCode(secret, "90m", current)))
        assertNull(TemporaryPasscodeVerifier.verify(secret, now, phoneCode(secret, "30m", current).take(6)))
    }

    @Test
    fun temporaryCodeUnlocksForItsPurposeRemindsAndRelocksByAlarm() {
        val performer = mutableListOf<Int>()
        // The performer records global actions instead of sending them, and answers true as though
        // each was done.
        AccessibilityRelockController.INSTANCE.setPerformerForTest { performer.add(it); true }
        val secret = Tv.passwords().ensureTemporaryUnlockBinding().sharedSecret
        val activity = Tv.launch("home").get()
        assertTrue(screen(activity) is LockScreenFragment)
        // On the lock screen, CENTER switches to entering a temporary code, as the title shows.
        Tv.press(activity, "CENTER")
        assertEquals(activity.getString(R.string.enter_temporary_password), activity.findViewById<android.widget.TextView>(R.id.title_text).text.toString())
        // The 30m code for the current window opens the saved launcher and toasts the length of
        // the unlock.
        Tv.type(activity, phoneCode(secret, "30m", Tv.now() / window))
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
        assertEquals("Unlocked for 30 minutes", ShadowToast.getTextOfLatestToast())
        val until = Tv.passwords().getTemporaryUnlockUntil()
        assertTrue(Tv.passwords().isTemporaryUnlockActive())

        // One long wait: the reminder's alarm, due first, fires before the relock's.
        Tv.passTime(until - Tv.now() + 1)
        // The reminder fired 3 minutes before until. Then the relock cleared the unlock and asked
        // the performer for exactly one HOME action.
        assertTrue(ShadowToast.showedToast("The TV locks in 3 minutes"))
        assertFalse(Tv.passwords().isTemporaryUnlockActive())
        assertEquals(listOf(android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_HOME), performer)
    }

    @Test
    fun timedUnlockWithAnUnstartableLauncherStaysLocked() {
        // With activity checks on, starting the removed launcher fails. The app toasts and stays
        // on the lock screen, though a 20-minute unlock is active.
        shadowOf(Tv.app).checkActivities(true)
        shadowOf(Tv.app.packageManager).removeActivity(Tv.launcher)
        Tv.passwords().grantTemporaryUnlock(20 * 60_000L)
        val activity = Tv.launch("home").get()
        assertEquals(activity.getString(R.string.original_launcher_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(screen(activity) is LockScreenFragment)
    }

    @Test
    fun wrongTemporaryCodeCountsAsAFailedTry() {
        Tv.passwords().ensureTemporaryUnlockBinding()
        val activity = Tv.launch("home").get()
        Tv.press(activity, "CENTER")
        // A wrong eight-key code is expected to add one failed attempt and grant nothing.
        Tv.type(activity, "UUUUUUUU")
        assertEquals(1, Tv.passwords().getFailedAttempts())
        assertFalse(Tv.passwords().isTemporaryUnlockActive())
    }

    @Test
    fun watchNowStartsASessionThatPausesOnScreenOffResumesAndNeedsABreak() {
        // The rule is open all day on every day, with two 30-minute sessions.
        Tv.passwords().saveWatchRules(listOf(WatchRule(days = (1..7).toSet(), windowStartMinute = 0, windowEndMinute = 1440, sessionDurationMinutes = 30, maxSessions = 2)))
        var activity = Tv.launch("wake").get()
        assertTrue(screen(activity) is WakeUnlockChoiceFragment)
        // On the wake choice, CENTER starts a session and opens the launcher.
        Tv.press(activity, "CENTER")
        assertEquals(Tv.launcher, shadowOf(Tv.app).nextStartedActivity.component)
        assertTrue(Tv.passwords().isTemporaryUnlockActive())

        Tv.passTime(10 * 60_000L)
        // The device is made non-interactive before the broadcast, and 1.5 s passes so the
        // handling can run. The session is then expected paused and the unlock withdrawn.
        shadowOf(Tv.app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        Tv.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        Tv.passTime(1_500)
        assertTrue(Tv.passwords().getWatchUsageState().isPaused)
        assertFalse(Tv.passwords().isTemporaryUnlockActive())

        shadowOf(Tv.app.getSystemService(PowerManager::class.java)).setIsInteractive(true)
        activity = Tv.launch("wake").get()
        assertTrue(screen(activity) is WakeUnlockChoiceFragment)
        // Resuming after 10 of 30 minutes leaves about 20. The range allows for key frames and the
        // pause handling that took place since.
        Tv.press(activity, "CENTER")
        val resumedFor = Tv.passwords().getTemporaryUnlockUntil() - Tv.now()
        assertTrue(resumedFor in 19 * 60_000L..20 * 60_000L)

        Tv.passTime(resumedFor + 1_000)
        // Right after the resumed time runs out, a new wake is refused with the break toast and
        // the lock screen.
        activity = Tv.launch("wake").get()
        assertEquals(activity.getString(R.string.watch_time_break_required), ShadowToast.getTextOfLatestToast())
        assertTrue(screen(activity) is LockScreenFragment)
    }

    @Test
    fun screenOnShowsTheLockAgainUnlessATimedUnlockRuns() {
        Tv.makeKidTvLockDefaultHome()
        Tv.launch("home")
        // Clearing started activities first leaves only the launch caused by screen on. With the
        // app as default home, that launch is HOME with the wake extra.
        shadowOf(Tv.app).clearNextStartedActivities()
        Tv.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        Tv.idle()
        val relaunch = shadowOf(Tv.app).nextStartedActivity
        assertTrue(relaunch.hasCategory(Intent.CATEGORY_HOME))
        assertTrue(relaunch.getBooleanExtra("com.telvadex.kidtvlock.extra.WAKE_LOCK", false))

        Tv.passwords().grantTemporaryUnlock(20 * 60_000L)
        // While a timed unlock runs, screen on starts nothing and only toasts the time.
        Tv.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        Tv.idle()
        assertEquals(null, shadowOf(Tv.app).nextStartedActivity)
        assertEquals("Unlocked for 20 minutes", ShadowToast.getTextOfLatestToast())
    }
}
