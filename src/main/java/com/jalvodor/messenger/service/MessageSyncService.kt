/*
 * Runs as an Android foreground service: onCreate registers a low-importance channel, then each
 * start command posts the ongoing sync notification through startForeground. Binding is refused.
 */
package com.jalvodor.messenger.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * Foreground service for message sync.
 *
 * While running, it keeps an ongoing low-priority sync notification
 * on its own notification channel.
 */
class MessageSyncService : Service() {

    companion object {
        const val CHANNEL_ID = "oshi_sync_channel"
        /**
         * Each start reuses this ID, so repeated starts replace the notification rather than
         * adding another.
         */
        const val NOTIFICATION_ID = 1002
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before onStartCommand builds a notification on CHANNEL_ID.
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = createNotification()
        startForeground(NOTIFICATION_ID, notification)
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again, possibly with a null intent.
        return START_STICKY
    }

    /**
     * Returning null means clients cannot bind; the service is only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "OSHI Message Sync",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Syncs messages in the background"
            setShowBadge(false)
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    private fun createNotification(): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("OSHI Sync")
            .setContentText("Syncing messages...")
            .setSmallIcon(android.R.drawable.ic_popup_sync)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
    }
}
