/*
 * Sets up diagnostics and the Umeng SDK once per process, before any activity starts. The order in
 * onCreate is fixed: diagnostic logs are set up first, then Umeng pre-init, crash capture and full
 * init, and the diagnostic exception handler is installed last.
 */
package com.telvadex.kidtvlock

import android.app.Application
import android.os.Bundle
import com.telvadex.kidtvlock.util.UmengAnalytics
import com.telvadex.kidtvlock.util.diaglog.DiagnosticExceptionHandler
import com.telvadex.kidtvlock.util.diaglog.DiagnosticLogs
import com.umeng.commonsdk.UMConfigure
import com.umeng.umcrash.UMCrash

class KidTvLockApplication : Application() {
    companion object {
        private const val TAG = "KidTvLockApplication"
    }

    override fun onCreate() {
        super.onCreate()
        DiagnosticLogs.init(this)
        initUmengSDK()
        DiagnosticExceptionHandler.install()
    }

    private fun initUmengSDK() {
        UMConfigure.setLogEnabled(false)

        // Pre-init comes before the full init call below and uses the same key and channel.
        UMConfigure.preInit(
            this,
            "YOUR_UMENG_APP_KEY",
            "Official"
        )

        // Crash capture covers Java exceptions, native crashes and ANRs, and is configured between
        // pre-init and init.
        val params = Bundle()
        params.putBoolean("enableJavaLog", true)
        params.putBoolean("enableNativeLog", true)
        params.putBoolean("enableANRLog", true)
        UMCrash.initConfig(params)

        // Full init registers the app as a box-type device with a null push secret.
        UMConfigure.init(
            this,
            "YOUR_UMENG_APP_KEY",
            "Official",
            UMConfigure.DEVICE_TYPE_BOX,
            null
        )

        UmengAnalytics.setNormalScenario(this)
    }
}
