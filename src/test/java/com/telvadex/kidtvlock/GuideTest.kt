/*
 * Exercises the parent's guide screen and the tools behind it under Robolectric, each test
 * starting from a fresh TV made by Tv.newTv(). With no passcode saved, launching "applist" lands
 * straight on the guide; parentGuide() saves a passcode first and types it to get there. Tests
 * then click buttons, press remote keys through Tv.press and let queued work run with Tv.idle or
 * Tv.passTime before checking views, toasts, dialogs and started intents. QR images are decoded
 * with Tv.scan so their payloads can be compared, and one test talks to the app's LAN server over
 * real loopback HTTP.
 */
package com.telvadex.kidtvlock

import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.telvadex.kidtvlock.receiver.DeviceAdminReceiver
import com.telvadex.kidtvlock.ui.GuideFragment
import com.telvadex.kidtvlock.ui.SettingsFragment
import com.telvadex.kidtvlock.util.AdvancedSettingsRepository
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GuideTest {
    @Before
    fun setUp() {
        Tv.newTv()
    }

    /**
     * Decodes the QR shown in an ImageView; the cast requires its drawable to be a BitmapDrawable,
     * so calling this on an image without a bitmap throws ClassCastException.
     */
    private fun scan(image: ImageView) = Tv.scan((image.drawable as BitmapDrawable).bitmap)

    /** The parent's guide, reached after the passcode check. */
    private fun parentGuide(): MainActivity {
        // With a passcode saved, the applist launch asks for it first; typing the same six keys
        // passes the check, and the assertion confirms the guide is showing before any caller uses
        // the activity.
        Tv.passwords().savePassword("UUDDLR")
        val activity = Tv.launch("applist").get()
        Tv.type(activity, "UUDDLR")
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is GuideFragment)
        return activity
    }

    /**
     * Returns the diagnostic log file's text, or an empty string when nothing has been written
     * yet, so callers can split or search it without a null check.
     */
    private fun binlog() = File(Tv.app.filesDir, "diaglog/log.dat").takeIf { it.exists() }?.readText().orEmpty()

    @Test
    fun guideToolsShowHelpVersionAccessibilityGuideAndDiagnosticWindow() {
        // Swaps the reporting hook for one that records each detail string, so the
        // missing-Settings case below can be checked for its reason.
        val reported = mutableListOf<String>()
        GuideFragment.reportAccessibilityUnavailable = { _, detail -> reported.add(detail) }
        val activity = Tv.launch("applist").get()
        assertEquals("Version 0.5.21", activity.findViewById<TextView>(R.id.version_text).text)
        // The binding QR is already rendered when the guide opens, and its payload starts with the
        // unlock page's qrcode address carrying a data parameter.
        assertTrue(scan(activity.findViewById(R.id.guide_qr_image)).startsWith("https://unlock.example/qrcode?data="))

        activity.findViewById<Button>(R.id.btn_guide_help).performClick()
        Tv.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.guide_help_overlay).visibility)
        // The help overlay's QR must decode to exactly GUIDE_HELP_URL; BACK then only hides the
        // overlay and leaves the guide in place.
        assertEquals(GuideFragment.GUIDE_HELP_URL, scan(activity.findViewById(R.id.guide_help_qr_image)))
        Tv.press(activity, "BACK")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.guide_help_overlay).visibility)

        // Opening accessibility settings goes through a confirmation dialog; the settings intent
        // is recorded as started only after its positive button is clicked and queued work runs.
        activity.findViewById<Button>(R.id.btn_accessibility_settings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Tv.idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Tv.app).nextStartedActivity.action)

        // A TV without a Settings app: the guide says so and reports why.
        shadowOf(Tv.app.packageManager).removeActivity(Tv.settings)
        // With the Settings activity removed, the same click cannot resolve: the guide shows the
        // unavailable toast and calls the hook exactly once, since single() fails on zero or
        // several reports.
        activity.findViewById<Button>(R.id.btn_accessibility_settings).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Tv.idle()
        assertEquals(activity.getString(R.string.accessibility_settings_unavailable), ShadowToast.getTextOfLatestToast())
        assertTrue(reported.single().contains("no-resolver"))

        // From the action button, five LEFT presses leave diagnostic logging off and the sixth
        // turns it on, confirmed by the enabled toast.
        activity.findViewById<Button>(R.id.btn_action).requestFocus()
        Tv.press(activity, "LEFT", "LEFT", "LEFT", "LEFT", "LEFT")
        assertFalse(DiagnosticLogs.isEnabled())
        Tv.press(activity, "LEFT")
        assertTrue(DiagnosticLogs.isEnabled())
        assertEquals(activity.getString(R.string.diagnostic_logging_enabled), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun diagnosticLogsReachTheBinlogScrubbedAndUncaughtOnesUrgent() {
        // Logged before the window opens, so it never reaches the binlog; the two lines expected
        // below are only the warning and the crash.
        DiagnosticLogs.logInfo("T", "before the window")
        DiagnosticLogs.enableFor3Days()
        DiagnosticLogs.logWarn("T", "saved passcode=UUDDLR for tv")
        // Calling the installed default handler directly records a crash without throwing
        // anything, which the binlog shows as an ERROR line starting with
        // event=UNCAUGHT_EXCEPTION.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        // The binlog holds one JSON object per non-blank line.
        val lines = binlog().lines().filter { it.isNotBlank() }.map { JSONObject(it) }
        assertEquals(2, lines.size)
        // Only the value after "passcode=" is replaced with [scrubbed]; the surrounding words are
        // kept.
        assertEquals("saved passcode=[scrubbed] for tv", lines[0].getString("message"))
        assertTrue(lines[1].getString("message").startsWith("event=UNCAUGHT_EXCEPTION thread="))
        assertEquals("ERROR", lines[1].getString("level"))
        // Three days is 259,200,000 ms, so one millisecond more closes the logging window and the
        // next message is dropped.
        Tv.passTime(3 * 24 * 3_600_000L + 1)
        DiagnosticLogs.logInfo("T", "after the window")
        assertFalse(binlog().contains("after the window"))
    }

    @Test
    fun phoneSavesAppsAndRulesThroughTheLanServerAndTheBackupRestoresThem() {
        // Puts the app's accessibility service into the secure setting listing enabled services
        // before the guide opens.
        Settings.Secure.putString(
            Tv.app.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.telvadex.kidtvlock/com.telvadex.kidtvlock.service.KidTvLockAccessibilityService"
        )
        val activity = parentGuide()
        activity.findViewById<Button>(R.id.btn_advanced_settings).performClick()
        Tv.idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.advanced_settings_overlay).visibility)
        // The advanced settings QR decodes to the LAN server's /setup page; its port and token are
        // reused for every request below, sent over loopback.
        val url = URI(scan(activity.findViewById(R.id.advanced_settings_qr_image)))
        assertEquals("/setup", url.path)
        // Takes the first query pair that starts with "token=" and keeps everything after its
        // first '=', so "lang=en&token=ab12" yields "ab12".
        val token = url.query.split('&').first { it.startsWith("token=") }.substringAfter('=')
        val base = "http://127.0.0.1:${url.port}"

        // Sends one request and returns the status with the body; for codes of 400 and above the
        // body is read from errorStream, because HttpURLConnection throws when inputStream is read
        // on an error status.
        fun call(method: String, path: String, body: String? = null): Pair<Int, String> {
            val connection = URL(base + path).openConnection() as HttpURLConnection
            connection.requestMethod = method
            if (body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = connection.responseCode
            val text = (if (code < 400) connection.inputStream else connection.errorStream).bufferedReader().readText()
            return code to text
        }

        // A wrong token is refused with 403.
        assertEquals(403, call("GET", "/api/config?token=wrong").first)
        val page = call("GET", "/setup?token=$token&lang=en")
        assertEquals(200, page.first)
        assertTrue(page.second.contains("<html lang=\"en\">"))
        // A rule for days 1 to 3, window minutes 480 to 1200 (08:00 to 20:00), 45-minute sessions
        // and at most two sessions.
        val rule = JSONObject().put("id", "rule-1").put("days", JSONArray(listOf(1, 2, 3)))
            .put("windowStartMinute", 480).put("windowEndMinute", 1200)
            .put("sessionDurationMinutes", 45).put("maxSessions", 2)
        val config = JSONObject().put("allowedPackages", JSONArray(listOf("com.example.cartoons")))
            .put("watchRules", JSONArray().put(rule))
        // A package name containing a space is refused with 400.
        assertEquals(400, call("POST", "/api/config?token=$token", "{\"allowedPackages\":[\"bad name\"]}").first)
        // The phone's body may reach the TV in two pieces.
        val body = config.toString().toByteArray()
        // Sends the headers with only the first half of the body, waits 300 ms, then sends the
        // rest, so the server has to keep reading until Content-Length bytes have arrived;
        // readText returns once the server closes the connection.
        val reply = java.net.Socket("127.0.0.1", url.port).use { socket ->
            socket.getOutputStream().write("POST /api/config?token=$token HTTP/1.1\r\nContent-Length: ${body.size}\r\n\r\n".toByteArray() + body.copyOf(body.size / 2))
            Thread.sleep(300)
            socket.getOutputStream().write(body.copyOfRange(body.size / 2, body.size))
            socket.getInputStream().bufferedReader().readText()
        }
        assertTrue(reply.startsWith("HTTP/1.1 200") && reply.endsWith("{\"saved\":true}"))
        // Reading the config back shows the rule was stored, and posting that read-back JSON again
        // is accepted with 200.
        val saved = JSONObject(call("GET", "/api/config?token=$token").second)
        assertEquals("rule-1", saved.getJSONArray("watchRules").getJSONObject(0).getString("id"))
        assertEquals(200, call("POST", "/api/config?token=$token", saved.put("allowedPackages", JSONArray(listOf("com.example.cartoons"))).toString()).first)
        assertEquals(200, call("POST", "/api/stop?token=$token").first)

        // After the save the package is allowed in the app's prefs and also written to the JSON
        // backup in external storage.
        assertTrue(Tv.passwords().isRestrictedAppAllowed("com.example.cartoons"))
        val backup = File(Environment.getExternalStorageDirectory(), "KidTVLock/config.json")
        assertTrue(backup.readText().contains("com.example.cartoons"))

        // Prefs lost (a reinstall): the next start restores from the backup.
        Tv.app.getSharedPreferences("kidtvlock_prefs", 0).edit().clear().commit()
        // With prefs cleared the repository reports no rules, so the rule and package found after
        // launching "home" can only have come from the backup file.
        assertTrue(AdvancedSettingsRepository(Tv.passwords()).getConfig().watchRules.isEmpty())
        Tv.launch("home")
        assertEquals("rule-1", Tv.passwords().getWatchRules().single().id)
        assertTrue(Tv.passwords().getRestrictedAppAllowedPackages().contains("com.example.cartoons"))
    }

    @Test
    fun appListLaunchAsksForStorage() {
        // With storage permissions denied, the applist launch starts the system permission request
        // for a result, and its list of names includes WRITE_EXTERNAL_STORAGE.
        shadowOf(Tv.app).denyPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Tv.launch("applist").get()
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        assertTrue(request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.contains(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    @Test
    fun homeCandidateAndSettingsScreensAreOpenedBestEffort() {
        // Launching leaves the DefaultHomeActivity component enabled, as the package manager
        // reports.
        val activity = Tv.launch("applist").get()
        assertEquals(
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            Tv.app.packageManager.getComponentEnabledSetting(ComponentName(Tv.app, "com.telvadex.kidtvlock.DefaultHomeActivity"))
        )
        // Puts SettingsFragment into the container directly; CENTER on it opens the app details
        // settings screen.
        val settings = SettingsFragment()
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_container, settings).commitNow()
        Tv.press(activity, "CENTER")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(Tv.app).nextStartedActivity.action)
    }

    /** The host's device policy service: giving up device ownership, which Robolectric lacks. */
    @Implements(DevicePolicyManager::class)
    class DeviceOwnerRelease : ShadowDevicePolicyManager() {
        /**
         * Ignores packageName and clears the device owner, so the app no longer counts as owner
         * once release is confirmed.
         */
        @Implementation
        protected fun clearDeviceOwnerApp(packageName: String) {
            setDeviceOwner(null)
        }
    }

    @Test
    @Config(shadows = [DeviceOwnerRelease::class])
    fun deviceOwnerCanReleaseUninstallProtection() {
        // The admin receiver's manifest metadata must point at R.xml.device_admin_receiver under
        // the android.app.device_admin key.
        val admin = ComponentName(Tv.app, DeviceAdminReceiver::class.java)
        val info = Tv.app.packageManager.getReceiverInfo(admin, PackageManager.GET_META_DATA)
        assertEquals(R.xml.device_admin_receiver, info.metaData.getInt("android.app.device_admin"))
        // Making this receiver the device owner is the condition under which the guide shows the
        // release button.
        shadowOf(Tv.app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(admin)
        val activity = parentGuide()
        val button = activity.findViewById<Button>(R.id.btn_release_uninstall_protection)
        assertEquals(View.VISIBLE, button.visibility)
        // Confirming the dialog shows the success toast and hides the button once ownership is
        // gone.
        button.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Tv.idle()
        assertEquals(activity.getString(R.string.release_uninstall_protection_success), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, button.visibility)
    }
}
