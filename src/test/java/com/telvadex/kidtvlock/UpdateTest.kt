/*
 * Tests the in-app update flow against a real HTTP server on the loopback address. Each test
 * points AppUpdateChecker.fetchUpdateOverride at this server, launches the applist screen, types
 * the passcode set in setUp and presses the update dialog's primary button. The first test checks
 * the dialog text and the detour to the unknown-sources settings screen while install permission
 * is off, then checks that the installer receives the 40,000 served bytes. The second test
 * requests a path with no handler and expects the failure toast.
 */
package com.telvadex.kidtvlock

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.provider.Settings
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import com.telvadex.kidtvlock.util.AppUpdateChecker
import com.telvadex.kidtvlock.util.AppUpdateInfo
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostDownloadManager::class])
class UpdateTest {
    /**
     * Port 0 lets the OS choose a free port, which offer reads back. JUnit makes a new instance
     * for each test method, so each test has its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    @Before
    fun setUp() {
        Tv.newTv(passcode = "UUDDLR")
        Tv.installPackageInstaller()
        server.createContext("/kidtvlock-0.6.0.apk") { exchange ->
            val apk = ByteArray(40_000) { it.toByte() }
            exchange.sendResponseHeaders(200, apk.size.toLong())
            exchange.responseBody.use { it.write(apk) }
        }
        server.start()
    }

    /**
     * stop(0) closes the server without waiting for open exchanges.
     */
    @After
    fun tearDown() = server.stop(0)

    private fun offer(path: String) {
        AppUpdateChecker.fetchUpdateOverride = {
            AppUpdateInfo("0.6.0", "http://127.0.0.1:${server.address.port}$path", "Offline unlock codes")
        }
    }

    /** Lets the download run and its progress be polled until the app reacts. */
    private fun untilStarted(): Intent? {
        // Runs at most 40 rounds, each with a 25 ms real sleep so the download can progress.
        // Returns the first started activity, or null if none starts.
        repeat(40) {
            Tv.passTime(500)
            shadowOf(Tv.app).nextStartedActivity?.let { return it }
            Thread.sleep(25)
        }
        return null
    }

    @Test
    fun newerVersionIsOfferedDownloadedAndHandedToTheInstaller() {
        offer("/kidtvlock-0.6.0.apk")
        val activity = Tv.launch("applist").get()
        Tv.type(activity, "UUDDLR")
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        val texts = Tv.texts(prompt.window!!.decorView)
        assertTrue(texts.containsAll(listOf("Version 0.6.0 is ready", "You have 0.5.21. Update to 0.6.0?", "Offline unlock codes")))

        prompt.findViewById<Button>(R.id.btn_update_primary).performClick()
        Tv.idle()
        assertEquals(activity.getString(R.string.update_install_permission_required), ShadowToast.getTextOfLatestToast())
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.action)
        shadowOf(Tv.app.packageManager).setCanRequestPackageInstalls(true)
        // Permission is granted before RESULT_OK is delivered, and the next assertion expects the
        // download to start after this return.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        Tv.idle()
        assertEquals(activity.getString(R.string.update_download_started), ShadowToast.getTextOfLatestToast())

        val install = untilStarted()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The file handed to the installer must have the 40,000 bytes served in setUp, so a short
        // download fails here.
        assertEquals(40_000L, java.io.File(install.data!!.path!!).length())
    }

    @Test
    fun failedDownloadSaysSo() {
        shadowOf(Tv.app.packageManager).setCanRequestPackageInstalls(true)
        // No context is registered for /missing.apk, so the server answers 404.
        offer("/missing.apk")
        val activity = Tv.launch("applist").get()
        Tv.type(activity, "UUDDLR")
        (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<Button>(R.id.btn_update_primary).performClick()
        Tv.idle()
        // The result is ignored; this call only gives the download time to fail before the toast
        // is checked.
        untilStarted()
        assertEquals(activity.getString(R.string.update_download_failed), ShadowToast.getTextOfLatestToast())
    }
}
