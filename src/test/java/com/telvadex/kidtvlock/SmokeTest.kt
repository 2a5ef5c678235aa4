package com.telvadex.kidtvlock

import android.content.Intent
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun starts() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        org.robolectric.shadows.ShadowLog.stream = System.out
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        ShadowLooper.idleMainLooper()
        val a = controller.get()
        println("FRAG=" + a.supportFragmentManager.fragments)
        println("TEXT=" + a.findViewById<TextView>(R.id.guide_text)?.text)
    }
}
