/*
 * Rings the phone for an incoming call pushed while the app may be asleep. Each start with the
 * incoming-call action builds a notification from the intent's caller extras and the Accept and
 * Decline PendingIntents it carries, then promotes the service to the foreground with it. A
 * main-thread timer stops the service after the ring timeout, and every new push restarts that
 * timer. Destroying the service, whether by the timer or by the call engine, cancels both the
 * timer and the notification.
 */
package com.jalvodor.messenger.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.IntentCompat
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.MainActivity

/**
 * Foreground service that FCMService starts when a call push arrives while the app may be asleep.
 *
 * It shows the full-screen incoming-call notification at once (as a foreground service started
 * from a push must) and keeps the process up while the app starts and the call engine fetches the
 * call signal from the relay; opening the notification brings up MainActivity, which routes to the
 * ringing call; its Accept and Decline (made by FCMService) answer or decline the call there. The
 * call engine stops it as soon as the call stops ringing, and it stops itself once the caller's wait
 * for an answer is over.
 */
class IncomingCallService : Service() {

    companion object {
        private const val TAG = "IncomingCallService"
        const val ACTION_INCOMING_CALL = "com.jalvodor.messenger.INCOMING_CALL"
        /**
         * startForeground and the cancel in onDestroy share this id, so a new push replaces the
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 2002
        /** As long as a caller waits for an answer before giving up (CallManager.awaitAnswer). */
        private const val RING_TIMEOUT_MS = 45_000L
    }

    /**
     * The stop timer runs on the main looper, and the same Runnable instance is needed so
     * removeCallbacks can find it.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val stopRinging = Runnable { stopSelf() }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, including a null intent, stops only this start request and is never
        // restarted.
        if (intent?.action != ACTION_INCOMING_CALL) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Missing extras fall back to the generic voice-call text or to empty strings, so the
        // notification can still be built.
        val callerName = intent.getStringExtra("caller_name") ?: getString(R.string.incoming_voice_call)
        val callerKey = intent.getStringExtra("caller_key") ?: ""
        val callId = intent.getStringExtra("call_id") ?: ""
        val isVideo = intent.getBooleanExtra("is_video", false)
        // Only the first eight characters of the caller's key are written to the log.
        Log.d(TAG, "📞 Incoming call push from ${callerKey.take(8)} (call $callId)")

        val open = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("incoming_call", true)
            putExtra("caller_name", callerName)
            putExtra("caller_key", callerKey)
            putExtra("is_video_call", isVideo)
            putExtra("call_id", callId)
        }
        // FLAG_UPDATE_CURRENT makes a newer push's extras replace the older ones under the same
        // request code; if the accept_intent or decline_intent extra is missing, the matching
        // action button has no PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this, 1, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, FCMService.CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText(getString(if (isVideo) R.string.incoming_video_call else R.string.incoming_voice_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_call_end, "Decline", IntentCompat.getParcelableExtra(intent, "decline_intent", PendingIntent::class.java))
            .addAction(
                if (isVideo) R.drawable.ic_videocam else R.drawable.ic_call,
                "Accept",
                IntentCompat.getParcelableExtra(intent, "accept_intent", PendingIntent::class.java)
            )
            .build()

        // From Q onward the phone-call service type is passed with startForeground; older versions
        // take no type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // A later push restarts the wait.
        handler.removeCallbacks(stopRinging)
        // Every push moves the self-stop to 45 s after the latest push.
        handler.postDelayed(stopRinging, RING_TIMEOUT_MS)
        // If the system kills the service, it is not restarted, because the ringing would be
        // stale.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancelling here covers both the timer stop and an outside stop, so a stale timer never
        // fires into a later instance.
        handler.removeCallbacks(stopRinging)
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIFICATION_ID)
        super.onDestroy()
    }
}
