package com.telvadex.kidtvlock.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager

/**
 * Pauses a running watch session once the screen has stayed off for the delay. A newer request
 * replaces an older one, and a screen that is back on keeps the session running.
 */
object QuotaPauseCoordinator {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null

    fun schedulePause(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        pending?.let(mainHandler::removeCallbacks)
        val task = Runnable {
            pending = null
            val powerManager = appContext.getSystemService(PowerManager::class.java)
            if (powerManager?.isInteractive == true) return@Runnable
            WatchTimePolicy.pauseIfWatching(PasswordManager.create(appContext))
        }
        pending = task
        mainHandler.postDelayed(task, delayMs)
    }
}
