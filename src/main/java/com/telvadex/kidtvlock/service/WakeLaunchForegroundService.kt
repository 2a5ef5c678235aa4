package com.telvadex.kidtvlock.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.telvadex.kidtvlock.R
import com.telvadex.kidtvlock.util.RuntimeBroadcastWakeLaunchStrategy

/** Holds the screen-on receiver while the app is in the background, as a foreground service. */
class WakeLaunchForegroundService : Service() {
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN)
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .build()
        startForeground(NOTIFICATION_ID, notification)
        RuntimeBroadcastWakeLaunchStrategy.activate(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    private companion object {
        const val CHANNEL_ID = "wake_launch"
        const val NOTIFICATION_ID = 1
    }
}
