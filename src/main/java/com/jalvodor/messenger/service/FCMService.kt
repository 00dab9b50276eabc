/*
 * Receives Firebase Cloud Messaging tokens and pushes and turns them into token registrations,
 * notifications and incoming-call service starts. onNewToken caches each new token in
 * SharedPreferences and the companion field. On the IO scope it then reads the public key from
 * DataStore and, once one exists, deregisters a changed old token and registers the new one with
 * both the call backend and the push service. onMessageReceived sends any data payload to
 * handleDataMessage, which routes by its "type" field to showNotification, to IncomingCallService
 * for calls, or to the local database for read receipts; notification-only payloads go straight to
 * showNotification. showNotification reads the settings from DataStore to skip posting, hide
 * content or pick a channel, and those channels come from onCreate or are made on demand by
 * messagesChannel.
 */
package com.jalvodor.messenger.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.MainActivity
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import com.jalvodor.messenger.util.MessageSanitizer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Firebase Cloud Messaging Service
 * Handles push notifications for messages, calls, and system events
 */
class FCMService : FirebaseMessagingService() {

    /**
     * Holds channel ids, endpoints and the last token, shared by every FCMService instance and by
     * callers of getFcmToken and registerTokenWithPushService.
     */
    companion object {
        private const val TAG = "FCMService"

        // Notification channels
        const val CHANNEL_MESSAGES = "oshi_messages"
        /**
         * Created with the ringtone sound and Do Not Disturb bypass, and a channel's sound and
         * vibration are fixed once it exists on the device.
         */
        const val CHANNEL_CALLS = "oshi_calls"
        /**
         * Created at default importance with no custom sound, vibration or lights.
         */
        const val CHANNEL_SYSTEM = "oshi_system"

        // Backend URL: the relay that `oshi.vps.url` names (as VPSClient reads it), else the push relay
        private val VPS_URL get() = (System.getProperty("oshi.vps.url")?.trimEnd('/') ?: "https://push-relay.example") + "/api/call"
        /**
         * Appended to VPS_URL by registerFcmTokenWithVPS; because VPS_URL is a getter, the system
         * property is read again on each request.
         */
        private const val REGISTER_FCM_ENDPOINT = "/register_fcm"

        /**
         * A fixed id, so a second call notification replaces the first rather than stacking beside
         * it.
         */
        private const val CALL_NOTIFICATION_ID = 999

        // Current FCM token
        private var currentFcmToken: String? = null

        // Push service URL for device registration
        private val PUSH_SERVICE_URL get() = (System.getProperty("oshi.vps.url")?.trimEnd('/') ?: "https://push-relay.example") + "/push"
        /**
         * Appended to PUSH_SERVICE_URL by both register paths; deregistration builds its own
         * "/deregister-device" path instead.
         */
        private const val REGISTER_DEVICE_ENDPOINT = "/register-device"

        /**
         * Static helper to register an FCM token with the push service.
         */
        suspend fun registerTokenWithPushService(publicKey: String, fcmToken: String) {
            // execute() below blocks its thread, so the work is moved to the IO dispatcher and the
            // caller may run on any coroutine context.
            withContext(Dispatchers.IO) {
                try {
                    // Same three fields as registerFcmTokenWithPushService sends, so both paths
                    // produce the same registration request.
                    val json = JSONObject().apply {
                        put("publicKey", publicKey)
                        put("fcmToken", fcmToken)
                        put("platform", "android")
                    }

                    val body = json.toString().toRequestBody("application/json".toMediaType())
                    val request = Request.Builder()
                        .url("$PUSH_SERVICE_URL$REGISTER_DEVICE_ENDPOINT")
                        .post(body)
                        .addHeader("Content-Type", "application/json")
                        .build()

                    // The companion cannot reach the instance's httpClient, so a new client with a
                    // 10-second connect timeout is built on every call.
                    val client = OkHttpClient.Builder()
                        .connectTimeout(10, TimeUnit.SECONDS)
                        .build()
                    // Blocks until a response arrives; a non-2xx status is only logged with no
                    // retry, and thrown network errors are caught below and logged rather than
                    // passed to the caller.
                    val response = client.newCall(request).execute()

                    // isSuccessful is true only for status codes 200 through 299.
                    if (response.isSuccessful) {
                        Log.d(TAG, "✅ FCM token registered with push service (static)")
                    } else {
                        Log.w(TAG, "⚠️ Push service registration failed: ${response.code}")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "❌ Push service registration error: ${e.message}", e)
                }
            }
        }

        /**
         * Returns the token that onNewToken stored in this process; it stays null until onNewToken
         * runs, because nothing here reads it back from the "fcm_prefs" SharedPreferences.
         */
        fun getFcmToken(): String? = currentFcmToken
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the IO dispatcher
     * suits the blocking HTTP and database calls launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * One client shared by the instance's register and deregister calls, so they reuse its
     * connection pool.
     */
    private val httpClient = OkHttpClient()

    override fun onCreate() {
        super.onCreate()
        // Runs before any message is handled, so every channel id that showNotification uses,
        // except the sibling message channels, already exists; re-creating an existing channel
        // keeps the settings the user changed.
        createNotificationChannels()
        Log.d(TAG, "📱 FCM Service created")
    }

    /**
     * Called when a new FCM token is generated
     * Store it and send it to the server once a public key exists
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only the first 20 characters reach the log.
        Log.d(TAG, "🔑 New FCM token: ${token.take(20)}...")

        // Always cache the token locally (SharedPreferences)
        val prefs = applicationContext.getSharedPreferences("fcm_prefs", MODE_PRIVATE)

        // Get old token before overwriting (for deregistration)
        val oldToken = prefs.getString("fcm_token", null)

        // Saved before the coroutine starts, so the token survives even when no public key exists
        // yet and registration is skipped.
        prefs.edit().putString("fcm_token", token).apply()
        // Feeds getFcmToken in the companion, which any other code in this process can read.
        currentFcmToken = token

        // Read public key from DataStore
        scope.launch {
            try {
                // first() takes the single current DataStore snapshot and completes, so this reads
                // once and does not keep observing changes.
                val publicKey = applicationContext.dataStore.data
                    .map { it[stringPreferencesKey("public_key")] }
                    .first()

                if (publicKey == null) {
                    Log.w(TAG, "⚠️ No public key yet, will register FCM token after identity setup")
                    // Token is cached in SharedPreferences/currentFcmToken above.
                    return@launch
                }

                // If we have an old token that's different, deregister it first
                if (oldToken != null && oldToken != token) {
                    // Runs only when a different token was saved before: on a first install
                    // oldToken is null and only registration happens; when the same token arrives
                    // again, deregistration is skipped so the record is not removed and then added
                    // back.
                    Log.d(TAG, "Deregistering old FCM token: ${oldToken.take(20)}...")
                    deregisterFcmTokenFromPushService(publicKey, oldToken)
                }

                // Runs after the deregistration and in sequence; each helper catches its own
                // errors, so a failed backend registration still lets the push service
                // registration run.
                registerFcmTokenWithVPS(publicKey, token)
                registerFcmTokenWithPushService(publicKey, token)
            } catch (e: Exception) {
                // Catches mainly failures reading DataStore, since each network helper handles its
                // own exceptions.
                Log.e(TAG, "Failed to read public key from DataStore: ${e.message}")
            }
        }
    }

    /**
     * Deregister old FCM token from the push service server
     */
    private suspend fun deregisterFcmTokenFromPushService(publicKey: String, oldToken: String) {
        // Blocks in execute() on the calling thread; it is only called from scope, which runs on
        // the IO dispatcher.
        try {
            val json = JSONObject().apply {
                put("publicKey", publicKey)
                put("fcmToken", oldToken)
                put("platform", "android")
            }

            val body = json.toString().toRequestBody("application/json".toMediaType())

            // Uses a path written inline rather than a companion constant, unlike the two register
            // calls.
            val request = Request.Builder()
                .url("$PUSH_SERVICE_URL/deregister-device")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()

            val response = httpClient.newCall(request).execute()

            if (response.isSuccessful) {
                Log.d(TAG, "✅ Old FCM token deregistered from push service")
            } else {
                Log.w(TAG, "⚠️ Failed to deregister old FCM token: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error deregistering old FCM token: ${e.message}")
        }
    }

    /**
     * Register FCM token with VPS server
     */
    private suspend fun registerFcmTokenWithVPS(publicKey: String, fcmToken: String) {
        try {
            val json = JSONObject().apply {
                put("publicKey", publicKey)
                put("fcmToken", fcmToken)
                put("platform", "android")
                // Only this request carries a timestamp, taken as device wall-clock milliseconds
                // when the body is built.
                put("timestamp", System.currentTimeMillis())
            }

            val body = json.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$VPS_URL$REGISTER_FCM_ENDPOINT")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()

            // Blocks on the IO thread that scope supplies; a non-2xx status is only logged.
            val response = httpClient.newCall(request).execute()

            if (response.isSuccessful) {
                Log.d(TAG, "✅ FCM token registered with VPS")
            } else {
                Log.w(TAG, "⚠️ Failed to register FCM token: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error registering FCM token: ${e.message}")
        }
    }

    /**
     * Register FCM token with the push service
     */
    private suspend fun registerFcmTokenWithPushService(publicKey: String, fcmToken: String) {
        try {
            // Same body as the companion's registerTokenWithPushService, but sent through the
            // shared httpClient.
            val json = JSONObject().apply {
                put("publicKey", publicKey)
                put("fcmToken", fcmToken)
                put("platform", "android")
            }

            val body = json.toString().toRequestBody("application/json".toMediaType())

            val request = Request.Builder()
                .url("$PUSH_SERVICE_URL$REGISTER_DEVICE_ENDPOINT")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .build()

            // Blocks on the IO thread that scope supplies; errors are caught and logged so that
            // onNewToken goes on.
            val response = httpClient.newCall(request).execute()

            if (response.isSuccessful) {
                Log.d(TAG, "✅ FCM token registered with push service")
            } else {
                Log.w(TAG, "⚠️ Failed to register with push service: ${response.code}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error registering with push service: ${e.message}")
        }
    }

    /**
     * Handle incoming FCM messages
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        Log.d(TAG, "📩 FCM message received from: ${remoteMessage.from}")

        // Handle data payload
        val data = remoteMessage.data
        // A data payload takes precedence: when present the notification block is never reached,
        // so a push that carries both yields only the notification built from its data.
        if (data.isNotEmpty()) {
            Log.d(TAG, "   Data payload: $data")
            handleDataMessage(data)
            return
        }

        // Handle notification payload
        remoteMessage.notification?.let { notification ->
            Log.d(TAG, "   Notification: ${notification.title} - ${notification.body}")
            // Only show if not already handled by data payload
            showNotification(
                title = notification.title ?: "OSHI",
                body = notification.body ?: "",
                channel = CHANNEL_MESSAGES
            )
        }
    }

    /**
     * Handle data message types
     */
    private fun handleDataMessage(data: Map<String, String>) {
        // A push without a "type" field is treated as a direct message.
        val type = data["type"] ?: "message"

        when (type) {
            "message" -> {
                val senderName = data["senderName"] ?: "New Message"
                val rawPreview = data["preview"] ?: "You have a new message"
                // A preview that sanitizes to an empty string is replaced by "New message" below,
                // so the notification body is never blank.
                val preview = MessageSanitizer.sanitizeForDisplay(rawPreview)
                // An empty senderKey makes showNotification leave out the Reply and Mark Read
                // actions.
                val senderKey = data["senderKey"] ?: ""
                showNotification(
                    title = senderName,
                    body = preview.ifEmpty { "New message" },
                    channel = CHANNEL_MESSAGES,
                    extras = mapOf("senderKey" to senderKey)
                )
            }

            "group_message" -> {
                // An empty groupId makes isGroupMuted return false, so the notification is still
                // shown.
                val groupId = data["groupId"] ?: ""
                val groupName = data["groupName"] ?: "Group"
                val senderName = data["senderName"] ?: "New Message"
                val rawPreview = data["preview"] ?: "New group message"
                val preview = MessageSanitizer.sanitizeForDisplay(rawPreview).ifEmpty { "New message" }

                // Check if group is muted before showing notification
                if (isGroupMuted(groupId)) {
                    android.util.Log.d(TAG, "Group $groupName is muted, skipping notification")
                    return
                }

                // The body is "sender: preview", and only groupId is passed as an extra, so group
                // notifications get no Reply or Mark Read action.
                showNotification(
                    title = groupName,
                    body = "$senderName: $preview",
                    channel = CHANNEL_MESSAGES,
                    extras = mapOf("groupId" to groupId)
                )
            }

            "call" -> {
                val callerName = data["callerName"] ?: "Incoming Call"
                val callType = data["callType"] ?: "voice"
                val callId = data["callId"] ?: ""
                // Reads "callerKey" first, then "senderPublicKey", then falls back to an empty
                // string.
                val callerKey = data["callerKey"] ?: data["senderPublicKey"] ?: ""

                // Show full-screen incoming call service
                val intent = Intent(this, com.jalvodor.messenger.service.IncomingCallService::class.java).apply {
                    action = "com.jalvodor.messenger.INCOMING_CALL"
                    putExtra("caller_name", callerName)
                    putExtra("caller_key", callerKey)
                    putExtra("call_id", callId)
                    // Only the exact string "video" counts as a video call; any other callType, or
                    // none, starts a voice call.
                    putExtra("is_video", callType == "video")
                    // The notification's Accept and Decline, as showCallNotification offers them.
                    putExtra("accept_intent", createAcceptCallIntent(callId, callType == "video"))
                    putExtra("decline_intent", createDeclineCallIntent(callId))
                }
                // startForegroundService requires IncomingCallService to call startForeground
                // within the platform's short time limit, or the system stops the app.
                startForegroundService(intent)
            }

            "incoming_call_wake" -> {
                // High-priority FCM data-only message for call wake
                val callerName = data["callerName"] ?: "Incoming Call"
                // This type uses different key names from "call": callerPublicKey and isVideoCall.
                val callerKey = data["callerPublicKey"] ?: ""
                val callId = data["callId"] ?: ""
                // String.toBoolean is true only for "true" in any letter case; any other value, or
                // a missing key, gives a voice call.
                val isVideo = data["isVideoCall"]?.toBoolean() ?: false

                Log.d(TAG, "High-priority call wake received from ${callerKey.take(8)}")

                // Wake the device with a wake lock
                val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
                // A partial wake lock keeps the CPU running while the screen may stay off, long
                // enough for the service start below.
                val wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "OSHI::CallWake"
                )
                // The lock object is not kept, so the 10-second timeout is what releases it.
                wakeLock.acquire(10_000) // 10 second timeout

                // Start IncomingCallService directly
                val intent = Intent(this, com.jalvodor.messenger.service.IncomingCallService::class.java).apply {
                    action = "com.jalvodor.messenger.INCOMING_CALL"
                    putExtra("caller_name", callerName)
                    putExtra("caller_key", callerKey)
                    putExtra("call_id", callId)
                    putExtra("is_video", isVideo)
                    putExtra("accept_intent", createAcceptCallIntent(callId, isVideo))
                    putExtra("decline_intent", createDeclineCallIntent(callId))
                }
                // The same start as the "call" branch, with the wake lock already held.
                startForegroundService(intent)
            }

            "typing" -> {
                // Typing indicators are only logged, no notification needed
                val senderKey = data["senderKey"] ?: return
                // A missing senderKey returns from handleDataMessage at once, and nothing is
                // logged.
                Log.d(TAG, "⌨️ Typing indicator from: ${senderKey.take(8)}...")
            }

            "read_receipt" -> {
                // Without a messageId the database is not touched.
                val messageId = data["messageId"] ?: return
                Log.d(TAG, "Read receipt for message: $messageId")
                // The database write runs on scope, so onMessageReceived returns without waiting
                // for it; a failure is only logged.
                scope.launch {
                    try {
                        val db = com.jalvodor.messenger.data.local.AppDatabase.getInstance(applicationContext)
                        db.messageDao().markAsReadById(messageId)
                        Log.d(TAG, "Marked message $messageId as read from push receipt")
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to mark message read: ${e.message}")
                    }
                }
            }

            else -> {
                // Unrecognised types are logged and dropped without a notification.
                Log.w(TAG, "⚠️ Unknown FCM message type: $type")
            }
        }
    }

    /**
     * Show a notification
     */
    private fun showNotification(
        title: String,
        body: String,
        channel: String,
        extras: Map<String, String> = emptyMap()
    ) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity at the top of the task,
            // which gets this intent through onNewIntent instead of being created again.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            extras.forEach { (key, value) -> putExtra(key, value) }
        }

        // Every message notification uses request code 0, and FLAG_UPDATE_CURRENT writes this
        // intent's extras into any matching PendingIntent that already exists.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // With the settings' notifications off no message notification is posted (calls go
        // through IncomingCallService and still ring).
        val settings = runBlocking { dataStore.data.first() }
        // Compared with == false, so a missing key counts as enabled; with notifications off,
        // nothing is posted.
        if (settings[SettingsViewModel.KEY_NOTIFICATIONS_ENABLED] == false) return
        // != false makes a missing key count as on, so sound and vibration are on by default.
        val sound = settings[SettingsViewModel.KEY_NOTIFICATION_SOUND] != false
        val vibrate = settings[SettingsViewModel.KEY_NOTIFICATION_VIBRATE] != false
        // Only the messages channel varies with the settings; any other channel id is used as
        // given.
        val channelId = if (channel == CHANNEL_MESSAGES) messagesChannel(sound, vibrate) else channel

        // Notification content is hidden while the settings' message preview is off.
        // When content hiding is on, both the title and body are replaced, but the id still comes
        // from the real title, so grouping by sender remains.
        val hideContent = settings[SettingsViewModel.KEY_NOTIFICATION_PREVIEW] == false
        // With preview off, the title becomes the app name and the body a fixed text.
        val displayTitle = if (hideContent) getString(R.string.app_name) else title
        val displayBody = if (hideContent) "New message" else body

        // VISIBILITY_PRIVATE shows the public version built below on a secure lock screen, so the
        // sender and text stay hidden there.
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(displayTitle)
            .setContentText(displayBody)
            .setAutoCancel(true)
            .setSound(if (sound) defaultSoundUri else null)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(this, channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("New message")
                    .build()
            )

        // Add reply and mark-read actions for message notifications
        val senderKey = extras["senderKey"] ?: extras["senderPublicKey"] ?: ""
        // Derived from the real title, so two messages from the same sender name share an id and
        // the newer replaces the older; in a group the title is the group name, so a group keeps
        // one notification.
        val notifId = title.hashCode()
        // Only direct messages with a non-empty senderKey get the actions; group and
        // notification-only pushes have none.
        if (senderKey.isNotEmpty()) {
            // Direct Reply action
            val remoteInput = RemoteInput.Builder("key_text_reply")
                .setLabel(getString(R.string.notification_reply_hint))
                .build()

            val replyIntent = Intent(this, com.jalvodor.messenger.service.NotificationActionReceiver::class.java).apply {
                action = "com.jalvodor.messenger.ACTION_REPLY"
                putExtra("sender_public_key", senderKey)
                // The receiver gets the same id that notify uses below, so it can update or cancel
                // this notification.
                putExtra("notification_id", notifId)
            }
            // Use notifId+100 as requestCode to avoid colliding with the open-app intent (requestCode=0)
            val replyPendingIntent = PendingIntent.getBroadcast(
                this, notifId + 100, replyIntent,
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // The RemoteInput attaches a text box to the action, and the system places the typed
            // reply in the intent that replyPendingIntent delivers under "key_text_reply".
            val replyAction = NotificationCompat.Action.Builder(
                R.drawable.ic_notification,
                getString(R.string.notification_reply),
                replyPendingIntent
            ).addRemoteInput(remoteInput).build()
            // The reply PendingIntent above is FLAG_MUTABLE because the system must add the typed
            // text to it.
            builder.addAction(replyAction)

            // Mark Read action
            val markReadIntent = Intent(this, com.jalvodor.messenger.service.NotificationActionReceiver::class.java).apply {
                action = "com.jalvodor.messenger.ACTION_MARK_READ"
                putExtra("sender_public_key", senderKey)
                putExtra("notification_id", notifId)
            }
            // Use notifId+200 as requestCode (must differ from reply intent to avoid PendingIntent collision)
            val markReadPendingIntent = PendingIntent.getBroadcast(
                this, notifId + 200, markReadIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // Mark Read takes no input, so its PendingIntent stays immutable.
            builder.addAction(R.drawable.ic_notification, getString(R.string.notification_mark_read), markReadPendingIntent)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // title.hashCode() equals notifId, so the id the action intents carry matches this
        // notification.
        notificationManager.notify(title.hashCode(), builder.build())
    }

    /**
     * Show incoming call notification with full-screen intent
     */
    private fun showCallNotification(callerName: String, isVideoCall: Boolean, callId: String) {
        // NEW_TASK lets the activity start from the full-screen intent; the extras tell
        // MainActivity to show the incoming call.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("incoming_call", true)
            putExtra("caller_name", callerName)
            putExtra("is_video_call", isVideoCall)
            putExtra("call_id", callId)
        }

        // Request code 1 keeps this apart from the message intent (0) and the Decline (2) and
        // Accept (3) intents, all of which target MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Example: isVideoCall true gives the text "Incoming Video Call".
        val callType = if (isVideoCall) "Video Call" else "Voice Call"
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

        // Ongoing and not auto-cancelled, so the notification stays until CALL_NOTIFICATION_ID is
        // cancelled; the full-screen intent can open MainActivity over the lock screen.
        val notification = NotificationCompat.Builder(this, CHANNEL_CALLS)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(callerName)
            .setContentText("Incoming $callType")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setSound(ringtoneUri)
            .setAutoCancel(false)
            .setOngoing(true)
            .setFullScreenIntent(pendingIntent, true)
            .setContentIntent(pendingIntent)
            .addAction(R.drawable.ic_call_end, "Decline", createDeclineCallIntent(callId))
            .addAction(
                if (isVideoCall) R.drawable.ic_videocam else R.drawable.ic_call,
                "Accept",
                createAcceptCallIntent(callId, isVideoCall)
            )
            .build()

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posted under the fixed id, so a newer call replaces the shown one.
        notificationManager.notify(CALL_NOTIFICATION_ID, notification)
    }

    /**
     * Sends ACTION_DECLINE_CALL with the call id to MainActivity; the fixed request code 2 means a
     * newer call's id replaces the older one in any outstanding copy.
     */
    private fun createDeclineCallIntent(callId: String): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "ACTION_DECLINE_CALL"
            putExtra("call_id", callId)
        }
        return PendingIntent.getActivity(
            this, 2, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Like the decline intent, with request code 3 and the video flag added.
     */
    private fun createAcceptCallIntent(callId: String, isVideoCall: Boolean): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).apply {
            action = "ACTION_ACCEPT_CALL"
            putExtra("call_id", callId)
            putExtra("is_video_call", isVideoCall)
        }
        return PendingIntent.getActivity(
            this, 3, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Check if a group is muted in SharedPreferences
     */
    private fun isGroupMuted(groupId: String): Boolean {
        // Ungrouped or id-less pushes are never treated as muted.
        if (groupId.isEmpty()) return false
        return try {
            val prefs = getSharedPreferences("groups", MODE_PRIVATE)
            // With no saved group data, every group counts as unmuted.
            val groupsJson = prefs.getString("groups_data", null) ?: return false
            val jsonArray = org.json.JSONArray(groupsJson)
            for (i in 0 until jsonArray.length()) {
                val group = jsonArray.getJSONObject(i)
                // The first group with a matching id decides; optString gives an empty string for
                // a missing id, which can never match here since empty ids returned above.
                if (group.optString("id") == groupId) {
                    return group.optBoolean("isMuted", false)
                }
            }
            false
        } catch (e: Exception) {
            // Malformed JSON counts as unmuted, so a notification is still shown.
            Log.w(TAG, "Failed to check group mute status: ${e.message}")
            false
        }
    }

    /**
     * The messages channel for the settings' Sound and Vibration: [CHANNEL_MESSAGES] with both on,
     * else a sibling channel without sound and/or vibration, made on first use (a channel's sound
     * and vibration are fixed once it exists).
     */
    private fun messagesChannel(sound: Boolean, vibrate: Boolean): String {
        // With both on, the base channel is used.
        if (sound && vibrate) return CHANNEL_MESSAGES
        // Example: sound off with vibration on gives "oshi_messages_silent"; both off gives
        // "oshi_messages_silent_no_vibration".
        val id = CHANNEL_MESSAGES + (if (sound) "" else "_silent") + (if (vibrate) "" else "_no_vibration")
        val messagesChannel = NotificationChannel(id, "Messages", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "New message notifications"
            // Passing null removes the channel's sound.
            if (!sound) setSound(null, null)
            enableVibration(vibrate)
            enableLights(true)
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(messagesChannel)
        return id
    }

    /**
     * Create notification channels (Android 8.0+)
     */
    private fun createNotificationChannels() {
        // NotificationChannel needs Android 8.0 (API 26) or later, so this call requires that
        // level.
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Messages channel
        val messagesChannel = NotificationChannel(
            CHANNEL_MESSAGES,
            "Messages",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "New message notifications"
            enableVibration(true)
            enableLights(true)
        }
        notificationManager.createNotificationChannel(messagesChannel)

        // Get the correct URI for the oshi_ringtone resource
        val ringtoneResourceId = resources.getIdentifier("oshi_ringtone", "raw", packageName)
        val ringtoneUri = if (ringtoneResourceId != 0) {
            // An android.resource URI that points at the raw resource by its numeric id.
            android.net.Uri.parse("android.resource://$packageName/$ringtoneResourceId")
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        }

        // Calls channel
        val callsChannel = NotificationChannel(
            CHANNEL_CALLS,
            "Calls",
            NotificationManager.IMPORTANCE_MAX
        ).apply {
            description = "Incoming call notifications"
            enableVibration(true)
            enableLights(true)
            // Lets call notifications sound and show while Do Not Disturb is on, if the user
            // allows it.
            setBypassDnd(true)
            // Ringtone usage has the system play this sound on the ringer stream, not the
            // notification stream.
            setSound(
                ringtoneUri,
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        notificationManager.createNotificationChannel(callsChannel)

        // System channel
        val systemChannel = NotificationChannel(
            CHANNEL_SYSTEM,
            "System",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "System notifications"
        }
        // Created here with the other channels; it has no special behaviour.
        notificationManager.createNotificationChannel(systemChannel)

        Log.d(TAG, "📱 Notification channels created")
    }
}
