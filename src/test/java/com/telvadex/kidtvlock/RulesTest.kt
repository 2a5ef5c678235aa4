/*
 * Checks rule code against fixed inputs and clocks: watch-time windows, session counts, breaks and
 * pauses, and the lockout, unlock-session marker and restricted-app policy kept by
 * PasswordManager. It also covers the advanced settings JSON codec, parsing of update responses,
 * the diagnostic log window and scrubbing, the home-setup decision and parsing of local server
 * queries. Watch-time cases count from the fixed monday instant and pass the UTC zone, so every
 * wall-clock time below is plain minutes from that midnight. Tv.reset clears the PasswordManager
 * cache before each test, so stored rules and usage start empty.
 */
package com.telvadex.kidtvlock

import android.content.ComponentName
import com.telvadex.kidtvlock.util.AdvancedSettingsConfig
import com.telvadex.kidtvlock.util.AdvancedSettingsConfigCodec
import com.telvadex.kidtvlock.util.AdvancedSettingsLocalServer
import com.telvadex.kidtvlock.util.AppUpdateChecker
import com.telvadex.kidtvlock.util.HomeSetupDecision
import com.telvadex.kidtvlock.util.WatchRule
import com.telvadex.kidtvlock.util.WatchTimePolicy
import com.telvadex.kidtvlock.util.WatchTimePolicy.Result
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogPolicy
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val utc = TimeZone.getTimeZone("UTC")
    /** Monday 2026-12-14 00:00 UTC. */
    private val monday = 1_797_206_400_000L
    /**
     * One minute in milliseconds; the times below are written as minutes past monday.
     */
    private val minute = 60_000L

    @Before
    fun setUp() = Tv.reset()

    /**
     * The defaults are an 18:00 to 21:00 window (minutes 1080 to 1260), 30-minute sessions, at
     * most two, on day 1. Since grants on monday pass, day 1 is expected to be that weekday.
     */
    private fun rule(start: Int = 18 * 60, end: Int = 21 * 60, duration: Int = 30, max: Int = 2, days: Set<Int> = setOf(1)) =
        WatchRule(id = "r", days = days, windowStartMinute = start, windowEndMinute = end, sessionDurationMinutes = duration, maxSessions = max)

    @Test
    fun watchTimeKeepsToTheWindowTheCountAndTheBreak() {
        val pm = Tv.passwords()
        pm.saveWatchRules(listOf(rule()))
        val at19 = monday + 19 * 60 * minute
        // 17:00 is before the window. Seven days less an hour is the following Sunday 23:00, a day
        // the rule doesn't list.
        assertEquals(Result.NotAllowed(), WatchTimePolicy.grantIfAllowed(pm, monday + 17 * 60 * minute, utc))
        assertEquals(Result.NotAllowed(), WatchTimePolicy.grantIfAllowed(pm, monday + 7 * 24 * 60 * minute - 60 * minute, utc))
        // A grant at 19:00 ends at 19:30, one session length later.
        assertEquals(Result.Allowed(at19 + 30 * minute), WatchTimePolicy.grantIfAllowed(pm, at19, utc))
        // Ended at 19:30: a break as long as the session, then the second and last session.
        assertEquals(Result.NotAllowed(Result.NotAllowedReason.BREAK_REQUIRED), WatchTimePolicy.grantIfAllowed(pm, at19 + 40 * minute, utc))
        // At 20:00 the 30-minute break since 19:30 is over, so the second session runs to 20:30.
        // At 20:40 both sessions are used.
        assertEquals(Result.Allowed(at19 + 90 * minute), WatchTimePolicy.grantIfAllowed(pm, at19 + 60 * minute, utc))
        assertEquals(Result.NotAllowed(), WatchTimePolicy.grantIfAllowed(pm, at19 + 100 * minute, utc))
        // A session near the window's end stops with the window.
        pm.clearWatchUsageState()
        // Clearing the usage and the running unlock lets the next grant start from nothing.
        pm.clearTemporaryUnlock()
        // A grant at 20:50 ends at 21:00, cut from 30 minutes to the 10 left in the window.
        assertEquals(Result.Allowed(monday + 21 * 60 * minute), WatchTimePolicy.grantIfAllowed(pm, monday + (20 * 60 + 50) * minute, utc))
    }

    @Test
    fun pausedSessionResumesWithItsTimeLeftAndANewDayStartsAfresh() {
        val pm = Tv.passwords()
        // The rule is open all day on every day, with one 30-minute session.
        pm.saveWatchRules(listOf(rule(start = 0, end = 1440, max = 1, days = (1..7).toSet())))
        val start = monday + 10 * 60 * minute
        WatchTimePolicy.grantIfAllowed(pm, start, utc)
        // A pause 10 minutes in stores 20 minutes (1,200,000 ms) as remaining.
        WatchTimePolicy.pauseIfWatching(pm, start + 10 * minute)
        assertTrue(pm.getWatchUsageState().isPaused)
        assertEquals(20 * minute, pm.getWatchUsageState().remainingMs)
        // check reports the paused time without granting it. grantIfAllowed at +15 then resumes
        // with 20 minutes, ending at +35, not +45.
        assertEquals(WatchTimePolicy.CheckResult.ResumableSession(20 * minute), WatchTimePolicy.check(pm, start + 15 * minute, utc))
        assertEquals(Result.Allowed(start + 35 * minute), WatchTimePolicy.grantIfAllowed(pm, start + 15 * minute, utc))
        // A pause past the grace deadline (twice the session) gives the time up.
        WatchTimePolicy.pauseIfWatching(pm, start + 20 * minute)
        // At +61, 61 minutes after the session began, the test expects the paused time to be gone;
        // with maxSessions 1 nothing else is granted.
        assertEquals(Result.NotAllowed(), WatchTimePolicy.grantIfAllowed(pm, start + 61 * minute, utc))
        // A day later the count is expected to start again, giving a full 30 minutes; sessionCount
        // 1 is the new day's session.
        assertEquals(Result.Allowed(start + 24 * 60 * minute + 30 * minute), WatchTimePolicy.grantIfAllowed(pm, start + 24 * 60 * minute, utc))
        assertEquals(1, pm.getWatchUsageState().sessionCount)
    }

    @Test
    fun passwordManagerLockoutSessionMarkerAndRestrictedAppDecision() {
        val pm = Tv.passwords()
        pm.savePassword("UUDDLR")
        // Four failures leave the password usable. The fifth starts a lockout of about 30 seconds,
        // which passTime(30_000) runs out.
        repeat(4) { pm.incrementFailedAttempts() }
        assertFalse(pm.isLockedOut())
        pm.incrementFailedAttempts()
        assertTrue(pm.isLockedOut())
        assertTrue(pm.getRemainingLockoutSeconds() in 29..30)
        Tv.passTime(30_000)
        assertFalse(pm.isLockedOut())

        pm.markUnlockSessionActive(nowMs = 1_000_000, elapsedRealtimeMs = 400_000)
        // A later check with both clocks moved forward counts as active.
        assertTrue(pm.isUnlockSessionActive(nowMs = 1_003_000, elapsedRealtimeMs = 401_000))
        assertFalse(pm.isUnlockSessionActive(nowMs = 1_100_000, elapsedRealtimeMs = 20_000))
        // The same arguments that passed before now fail. So the earlier check, with elapsed
        // realtime gone backwards, is expected to end the session, not just answer false.
        assertFalse(pm.isUnlockSessionActive(nowMs = 1_003_000, elapsedRealtimeMs = 401_000))

        // With no policy configured, any package is allowed. Once one is configured, names are
        // trimmed and only the listed ones pass.
        assertTrue(pm.isRestrictedAppAllowed("com.example.any"))
        pm.saveRestrictedAppPolicy(setOf(" com.example.a "), knownPackages = null, policyConfigured = true)
        assertTrue(pm.isRestrictedAppAllowed("com.example.a"))
        assertFalse(pm.isRestrictedAppAllowed("com.example.b"))
        // With knownPackages given, a package outside that set, such as a newly installed one, is
        // allowed, while a known but unlisted one is refused.
        pm.saveRestrictedAppPolicy(setOf("com.example.a"), knownPackages = setOf("com.example.a", "com.example.b"), policyConfigured = true)
        assertFalse(pm.isRestrictedAppAllowed("com.example.b"))
        assertTrue(pm.isRestrictedAppAllowed("com.example.new"))
        pm.markRestrictedAppViolationPending("com.example.b")
        // Saving the allowed list, even an empty one, is expected to clear the pending violation.
        pm.saveRestrictedAppAllowedPackages(emptySet())
        assertFalse(pm.isRestrictedAppViolationPending())
    }

    @Test
    fun codecDecodesAllOrNothingAndChecksPackageNames() {
        val config = AdvancedSettingsConfig(setOf("com.example.b", "android"), listOf(rule()), setOf("com.example.c"), true)
        // The set holds android, a name with one segment, and it survives a round trip.
        assertEquals(config, AdvancedSettingsConfigCodec.decode(AdvancedSettingsConfigCodec.encode(config)))
        // A missing watchRules key decodes as an empty list.
        assertEquals(emptyList<WatchRule>(), AdvancedSettingsConfigCodec.decode("{\"allowedPackages\":[]}")!!.watchRules)
        // One bad entry, here a segment that starts with a digit, makes the whole decode return
        // null. The same holds for the 40-minute rule, day 8 and text that isn't JSON.
        assertNull(AdvancedSettingsConfigCodec.decode("{\"allowedPackages\":[\"com.1x\"]}"))
        assertNull(AdvancedSettingsConfigCodec.decode("{\"allowedPackages\":[],\"watchRules\":[{\"id\":\"a\",\"days\":[1],\"windowStartMinute\":0,\"windowEndMinute\":60,\"sessionDurationMinutes\":40,\"maxSessions\":1}]}"))
        assertNull(AdvancedSettingsConfigCodec.decode("{\"allowedPackages\":[],\"watchRules\":[{\"id\":\"a\",\"days\":[8],\"windowStartMinute\":0,\"windowEndMinute\":60,\"sessionDurationMinutes\":30,\"maxSessions\":1}]}"))
        assertNull(AdvancedSettingsConfigCodec.decode("not json"))
        // normalizePackages trims names and drops blanks. It returns null as soon as one name is
        // invalid.
        assertEquals(setOf("com.a.b"), AdvancedSettingsConfigCodec.normalizePackages(listOf(" com.a.b ", "")))
        assertNull(AdvancedSettingsConfigCodec.normalizePackages(listOf("com.a.b", "com..x")))
    }

    @Test
    fun updateCheckerReadsOnlyANewerCompleteRelease() {
        // Builds the update server's JSON, with defaults for a usable URL and empty notes.
        fun body(code: Int, name: String, url: String = "https://updates.example/a.apk", notes: String = "") =
            "{\"code\":$code,\"data\":{\"latest_version_name\":\"$name\",\"download_url\":\"$url\",\"release_notes\":\"$notes\"}}"
        // Code 0 is success, and blank release notes come back as null.
        assertEquals("0.6.0", AppUpdateChecker.parseResponse(body(0, "0.6.0", notes = "Faster"), "0.5.21")!!.latestVersionName)
        assertNull(AppUpdateChecker.parseResponse(body(0, "0.6.0", notes = " "), "0.5.21")!!.releaseNotes)
        // A non-zero code, a blank URL or a version no newer than the current one each give null.
        assertNull(AppUpdateChecker.parseResponse(body(1, "0.6.0"), "0.5.21"))
        assertNull(AppUpdateChecker.parseResponse(body(0, "0.6.0", url = " "), "0.5.21"))
        assertNull(AppUpdateChecker.parseResponse(body(0, "0.5.21"), "0.5.21"))
        // Versions compare part by part as numbers, so 1.10 is newer than 1.9. A leading v and
        // trailing zero parts make no difference.
        assertTrue(AppUpdateChecker.compareVersionNames("1.10", "1.9") > 0)
        assertEquals(0, AppUpdateChecker.compareVersionNames("v1.2", "1.2.0"))
        assertEquals(0, AppUpdateChecker.compareVersionNames("1.3-beta", "1.2"))
    }

    @Test
    fun diagnosticWindowAndScrubbing() {
        // The window is open only while now is before until, so equal values count as off. A debug
        // build is on even with until 0.
        assertTrue(DiagnosticLogPolicy.isEnabled(isDebug = false, until = 1_001, now = 1_000))
        assertFalse(DiagnosticLogPolicy.isEnabled(isDebug = false, until = 1_000, now = 1_000))
        assertTrue(DiagnosticLogPolicy.isEnabled(isDebug = true, until = 0, now = 1_000))
        // The value after PIN with a colon and after token= is replaced, and the key is written
        // with =. Text without such keys passes through unchanged.
        assertEquals("PIN=[scrubbed] ok token=[scrubbed]", DiagnosticLogPolicy.scrub("PIN: 1234 ok token=abc"))
        assertEquals("count=3", DiagnosticLogPolicy.scrub("count=3"))
        // A 5,000-character message, with a blank second argument, gives thread=unknown and ends
        // with a truncation marker.
        val long = DiagnosticLogPolicy.formatThrowable("E", "", IllegalStateException("x".repeat(5_000)))
        assertTrue(long.startsWith("event=E thread=unknown class=java.lang.IllegalStateException"))
        assertTrue(long.endsWith("\n[truncated]"))
    }

    @Test
    fun homeSetupAfterThePasswordFollowsWhatIsSavedAndTheDefaultHome() {
        val current = ComponentName("com.example.home", "com.example.home.Main")
        // hasLockPassword is fixed at false, so only the saved home, the default home and the
        // current home vary.
        fun decide(saved: Boolean, default: Boolean, home: ComponentName?) = HomeSetupDecision.afterPassword(
            hasLockPassword = false, hasSavedHome = saved, defaultHomeEnabled = default, currentHome = home)
        assertEquals(HomeSetupDecision.AfterPassword.Finish, decide(saved = true, default = true, current))
        assertEquals(HomeSetupDecision.AfterPassword.KeepSavedOpenDefaultHome, decide(saved = true, default = false, current))
        // Without a saved home, the current home is saved automatically only when default home is
        // off and a current home exists. Otherwise the picker is shown.
        assertEquals(HomeSetupDecision.AfterPassword.AutoSaveCurrent(current), decide(saved = false, default = false, current))
        assertEquals(HomeSetupDecision.AfterPassword.ShowPicker, decide(saved = false, default = true, current))
        assertEquals(HomeSetupDecision.AfterPassword.ShowPicker, decide(saved = false, default = false, null))
    }

    @Test
    fun serverQueryParsingDecodesAndSkipsBlankKeys() {
        // + decodes to a space, a pair with an empty key is dropped, and a key with no = maps to
        // an empty string. Blank input gives an empty map.
        assertEquals(
            mapOf("token" to "a b", "lang" to "zh-Hant", "empty" to ""),
            AdvancedSettingsLocalServer.parseQuery("token=a+b&lang=zh-Hant&=x&empty")
        )
        assertEquals(emptyMap<String, String>(), AdvancedSettingsLocalServer.parseQuery(" "))
    }
}
