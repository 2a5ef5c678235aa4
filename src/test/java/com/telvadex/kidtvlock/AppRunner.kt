package com.telvadex.kidtvlock

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import android.os.SystemClock
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvadex.kidtvlock.util.AppUpdateChecker
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start command (README): runs the real app under Robolectric on a TV-shaped screen, takes the
 * steps given in -Dsteps (separated by ';') and prints what the screen shows after each one.
 * Not part of the test run: surefire runs it only when -Dtest=AppRunner asks for it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [HostDownloadManager::class])
class AppRunner {
    companion object {
        /** The TV's clock shows the real time, so codes made on a phone now fit. */
        @JvmStatic
        @org.junit.BeforeClass
        fun setClock() {
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        }
    }

    private var controller: ActivityController<MainActivity>? = null
    private var toastsSeen = 0
    private var lastQr: String? = null
    private var service: com.telvadex.kidtvlock.service.KidTvLockAccessibilityService? = null
    private val keySymbols = mapOf(
        R.drawable.dot_filled to "*", R.drawable.dot_cursor to "_", R.drawable.dot_empty to "o",
        R.drawable.arrow_up to "^", R.drawable.arrow_down to "v", R.drawable.arrow_left to "<", R.drawable.arrow_right to ">",
    )

    @Test
    fun run() {
        Tv.newTv()
        Tv.installPackageInstaller()
        // The update check goes to the network (the stand-in, with UPDATE_STANDIN=1), inline.
        AppUpdateChecker.fetchUpdateOverride = null
        System.getProperty("steps", "launch applist").split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEach { step ->
                println("\n> $step")
                perform(step)
                show()
            }
        val activity = controller?.get() ?: return
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File(System.getProperty("screenshot", "target/screen.png")).absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("\nscreenshot: $png")
    }

    private fun perform(step: String) {
        val words = step.split(Regex("\\s+"))
        val arg = words.getOrNull(1).orEmpty()
        when (words[0]) {
            "launch" -> launch(arg)
            "keys" -> Tv.press(activity(), *arg.split(',').toTypedArray())
            "type" -> Tv.type(activity(), arg)
            "wait" -> Tv.passTime(arg.toLong())
            "screen-off", "screen-on" -> {
                val on = words[0] == "screen-on"
                shadowOf(Tv.app.getSystemService(PowerManager::class.java)).setIsInteractive(on)
                Tv.app.sendBroadcast(Intent(if (on) Intent.ACTION_SCREEN_ON else Intent.ACTION_SCREEN_OFF))
                Tv.idle()
                bringStartedAppToFront()
            }
            // In the settings that opened, the parent picks Kid TV Lock as the home app ("always") and comes back.
            "choose-home" -> {
                Tv.makeKidTvLockDefaultHome()
                comeBack()
            }
            // In the accessibility settings, the parent turns the Kid TV Lock service on and comes back.
            "allow-accessibility" -> {
                service = Tv.connectAccessibilityService()
                comeBack()
            }
            // The child opens another app on the TV, which covers this one; the service sees its window.
            "open" -> {
                live()?.pause()?.stop()
                Tv.showWindow(service ?: error("the accessibility service is not on"), arg)
                bringStartedAppToFront()
            }
            // In the settings that opened, the parent allows installs from this app and comes back.
            "allow-installs" -> {
                shadowOf(Tv.app.packageManager).setCanRequestPackageInstalls(true)
                val request = shadowOf(activity()).nextStartedActivityForResult ?: error("no settings screen is open")
                shadowOf(activity()).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
                Tv.idle()
            }
            // The parent scans the binding QR with the phone (stubs/phone) and types the code it shows.
            "phone" -> {
                val payload = lastQr ?: error("no binding QR has been on the screen")
                // The phone's clock reads the TV's time, which the steps have moved on from the start.
                val tool = ProcessBuilder("java", "stubs/phone/TemporaryPasscode.java", payload, arg.ifEmpty { "30m" }, Tv.now().toString())
                    .redirectErrorStream(true).start()
                val code = tool.inputStream.bufferedReader().readText().trim()
                println("phone shows: $code")
                Tv.type(activity(), code)
            }
            else -> println("unknown step: $step (launch ENTRY, keys K1,K2, type UUDDLR, phone 30m|60m, allow-installs, " +
                "choose-home, allow-accessibility, open PACKAGE, wait MS, screen-off, screen-on)")
        }
    }

    /** The system brings an activity that the app started to the front. */
    private fun bringStartedAppToFront() {
        shadowOf(Tv.app).peekNextStartedActivity()
            ?.takeIf { (it.component ?: it.resolveActivity(Tv.app.packageManager))?.packageName == Tv.app.packageName }
            ?.let { deliver(it) }
    }

    /** The parent leaves the settings screen that covered the app, which comes back to the front. */
    private fun comeBack() {
        live()?.pause()?.stop()?.restart()?.resume()
        Tv.idle()
    }

    private fun launch(entry: String) = deliver(Tv.intent(entry.ifEmpty { "applist" }))

    /** A singleTask activity gets the intent as a new intent while it lives, else it starts anew. */
    private fun deliver(intent: Intent) {
        val live = live()
        if (live != null) {
            val stopped = !live.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.STARTED)
            if (stopped) live.restart()
            live.newIntent(intent)
            if (stopped) live.resume()
            Tv.idle()
        } else {
            controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            Tv.idle()
        }
    }

    /** The app's activity while it is neither finishing nor destroyed. */
    private fun live() = controller?.takeIf { !it.get().isFinishing && !it.get().isDestroyed }

    private fun activity(): MainActivity = controller?.get() ?: error("launch the app first")

    private fun show() {
        val activity = controller?.get()
        if (activity != null && !activity.isFinishing) {
            println("screen: " + Tv.texts(activity.window.decorView).joinToString(" | "))
            (activity.window.decorView.findFocus() as? TextView)?.let { println("focus: ${it.text}") }
            activity.findViewById<LinearLayout>(R.id.dots_container)?.takeIf { it.isShown }?.let { row ->
                println("keys: " + (0 until row.childCount).map { row.getChildAt(it) }.joinToString(" ") { slot ->
                    if (slot is ImageView) keySymbols[shadowOf(slot.drawable).createdFromResId] ?: "?" else (slot as TextView).text
                })
            }
            for (id in listOf(R.id.guide_qr_image, R.id.guide_help_qr_image, R.id.advanced_settings_qr_image)) {
                val image = activity.findViewById<ImageView>(id)?.takeIf { it.isShown && it.drawable is BitmapDrawable } ?: continue
                val text = Tv.scan((image.drawable as BitmapDrawable).bitmap)
                if (id == R.id.guide_qr_image) lastQr = text
                println("qr: $text")
            }
        } else if (activity != null) {
            println("screen: (the app has left the screen)")
        }
        (ShadowDialog.getLatestDialog() as Dialog?)?.takeIf { it.isShowing }?.window?.decorView?.let {
            println("dialog: " + Tv.texts(it).joinToString(" | "))
            (it.findFocus() as? TextView)?.let { focused -> println("dialog focus: ${focused.text}") }
        }
        val toasts = shadowOf(Tv.app).shownToasts
        for (toast in toasts.drop(toastsSeen)) {
            println("toast: " + ((toast.view as? TextView)?.text ?: toast.view?.findViewById<TextView>(R.id.toast_text)?.text))
        }
        toastsSeen = toasts.size
        while (true) {
            val started = shadowOf(Tv.app).nextStartedActivity ?: break
            val screen = started.component ?: started.resolveActivity(Tv.app.packageManager)
            println("started: " + (screen?.flattenToShortString() ?: "") + (started.action?.let { " ($it)" } ?: ""))
        }
    }
}
