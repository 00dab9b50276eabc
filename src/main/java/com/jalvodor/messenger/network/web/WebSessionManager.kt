/*
 * Links the phone to a browser through a WebSocket relay: a QR code carries the device's public
 * key and a fresh random pairing key, and connectToWeb opens the socket with identifying headers.
 * When the socket opens, a signed auth message goes out and a ping loop starts. The server's
 * auth_success reply supplies a key from which the AES session key is derived, and
 * session_established moves the state to Connected and requests a full sync. Text frames are
 * dispatched by their "type" field, while binary frames are first AES-decrypted with the session
 * key and then dispatched the same way. The socket, session key, current session id and ping job
 * are shared state that cleanup resets together, and the connection state, session list and QR
 * payload are published as StateFlows.
 */
package com.jalvodor.messenger.network.web

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvodor.messenger.network.encryption.CryptoManager
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * A single instance per application graph, so every caller shares one socket, one session key and
 * one listener list.
 */
@Singleton
class WebSessionManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "WebSessionManager"
        private const val WEB_SERVER_URL = "wss://messenger-relay.example/ws"
        private const val SESSION_TIMEOUT = 5 * 60 * 1000L // 5 minutes
        /**
         * Used twice: OkHttp sends protocol-level ping frames and the JSON ping loop also sends a
         * message every 30 000 ms.
         */
        private const val PING_INTERVAL = 30 * 1000L // 30 seconds
    }

    /**
     * SupervisorJob keeps one failing child, such as a decryption exception inside
     * handleMessageSync, from cancelling the ping loop or other children.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val client = OkHttpClient.Builder()
        .pingInterval(PING_INTERVAL, TimeUnit.MILLISECONDS)
        .build()

    /**
     * All four fields are set by socket callbacks or public calls, and cleanup sets them all back
     * to null together.
     */
    private var webSocket: WebSocket? = null
    private var sessionKey: ByteArray? = null
    private var currentSessionId: String? = null
    private var pingJob: Job? = null

    /**
     * The state moves from Disconnected to Connecting in connectToWeb, then to Connected on
     * session_established or to Error. It returns to Disconnected on close, or when the current
     * session ends.
     */
    private val _connectionState = MutableStateFlow<WebConnectionState>(WebConnectionState.Disconnected)
    val connectionState: StateFlow<WebConnectionState> = _connectionState.asStateFlow()

    private val _activeSessions = MutableStateFlow<List<WebSession>>(emptyList())
    val activeSessions: StateFlow<List<WebSession>> = _activeSessions.asStateFlow()

    /**
     * Holds the last pairing string until cleanup clears it.
     */
    private val _qrCodeData = MutableStateFlow<String?>(null)
    val qrCodeData: StateFlow<String?> = _qrCodeData.asStateFlow()

    /** Told of each message the linked browser sends: its recipient's public key and its text. */
    private val browserMessageListeners = mutableListOf<(String, String) -> Unit>()

    fun addBrowserMessageListener(listener: (recipientPublicKey: String, content: String) -> Unit) {
        browserMessageListeners.add(listener)
    }

    /**
     * Each call creates a new pairing key and pairing id. qrCodeData is set before the bitmap is
     * drawn, so the string is still published when drawing fails and null is returned.
     */
    fun generatePairingQR(): Bitmap? {
        val pairingData = generatePairingData()
        _qrCodeData.value = pairingData
        return generateQRBitmap(pairingData)
    }

    private fun generatePairingData(): String {
        // Generate one-time pairing key
        val pairingKey = ByteArray(32)
        // 32 random bytes give a 256-bit one-time key, and it is sent only inside the QR payload.
        SecureRandom().nextBytes(pairingKey)

        // Create pairing payload
        val payload = JSONObject().apply {
            put("type", "web_pairing")
            put("pairing_id", UUID.randomUUID().toString())
            put("public_key", Base64.getEncoder().encodeToString(cryptoManager.getPublicKey()))
            put("pairing_key", Base64.getEncoder().encodeToString(pairingKey))
            put("timestamp", System.currentTimeMillis())
            put("app", "OSHI-Android")
        }

        // Encode
        val encoded = Base64.getEncoder().encodeToString(payload.toString().toByteArray())
        return "oshi-web:$encoded"
    }

    private fun generateQRBitmap(content: String): Bitmap? {
        return try {
            val writer = QRCodeWriter()
            // A 512×512 size is requested, and the width and height are read back from the
            // returned matrix.
            val bitMatrix = writer.encode(
                content,
                BarcodeFormat.QR_CODE,
                512, 512
            )

            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha channel, which is enough here because only opaque black and
            // white pixels are written.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set modules become black and empty modules white. For a 512×512 matrix, that
                    // is 262 144 setPixel calls.
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
            }

            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate QR code", e)
            null
        }
    }

    fun connectToWeb(sessionToken: String? = null) {
        // Only the Connected state stops a new attempt. From Error or Disconnected, a fresh socket
        // is opened.
        if (_connectionState.value is WebConnectionState.Connected) {
            Log.w(TAG, "Already connected to web interface")
            return
        }

        // onOpen does not change this state; only a later session_established reply moves it to
        // Connected.
        _connectionState.value = WebConnectionState.Connecting

        val request = Request.Builder()
            // The JVM system property oshi.web.url names another web relay (see README, stubs/webrelay).
            .url(System.getProperty("oshi.web.url") ?: WEB_SERVER_URL)
            .apply {
                // This header is added only when a token is passed in.
                sessionToken?.let { addHeader("X-Session-Token", it) }
                addHeader("X-Device-Type", "android")
                addHeader("X-Public-Key", Base64.getEncoder().encodeToString(cryptoManager.getPublicKey()))
            }
            .build()

        // newWebSocket returns at once. The outcome arrives later through the listener callbacks
        // on OkHttp's threads.
        webSocket = client.newWebSocket(request, createWebSocketListener())
    }

    private fun createWebSocketListener() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.d(TAG, "WebSocket connected")
            // The ping loop starts before authentication, so keep-alive messages begin even if
            // auth never succeeds.
            startPingJob()
            sendAuthentication()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            handleMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            // Binary frames are treated as encrypted JSON and are ignored while no session key
            // exists.
            handleEncryptedMessage(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WebSocket closing: $code $reason")
            // Replying with close code 1000 (normal closure) completes the close handshake, after
            // which onClosed follows.
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.d(TAG, "WebSocket closed: $code $reason")
            // cleanup runs before the state is published, so an observer that sees Disconnected
            // finds the socket and key already cleared.
            cleanup()
            _connectionState.value = WebConnectionState.Disconnected
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(TAG, "WebSocket error", t)
            cleanup()
            _connectionState.value = WebConnectionState.Error(t.message ?: "Connection failed")
        }
    }

    private fun sendAuthentication() {
        val authData = JSONObject().apply {
            put("type", "auth")
            put("public_key", Base64.getEncoder().encodeToString(cryptoManager.getPublicKey()))
            put("timestamp", System.currentTimeMillis())
            put("device", Build.MODEL)
            put("platform", "android")

            // Sign the auth data
            val signature = cryptoManager.sign(toString().toByteArray())
            put("signature", Base64.getEncoder().encodeToString(signature))
        }

        // If a close or failure has already cleared the socket, nothing is sent.
        webSocket?.send(authData.toString())
    }

    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)

            // optString returns an empty string when "type" is missing, which falls to the else
            // branch. Exceptions thrown by any handler, such as a missing required field, are
            // caught below.
            when (json.optString("type")) {
                "auth_success" -> handleAuthSuccess(json)
                "session_established" -> handleSessionEstablished(json)
                "message_sync" -> handleMessageSync(json)
                "contact_sync" -> handleContactSync(json)
                "call_signal" -> handleCallSignal(json)
                "session_list" -> handleSessionList(json)
                "session_ended" -> handleSessionEnded(json)
                "error" -> handleError(json)
                "ping" -> sendPong()
                else -> Log.w(TAG, "Unknown message type: ${json.optString("type")}")
            }
        } catch (e: Exception) {
            // Malformed frames are logged and dropped, and the socket stays open.
            Log.e(TAG, "Failed to parse message", e)
        }
    }

    private fun handleAuthSuccess(json: JSONObject) {
        Log.d(TAG, "Authentication successful")

        // Derive session key from server's public key
        val serverPublicKey = Base64.getDecoder().decode(json.getString("server_key"))
        // Until this key is set, sendMessage, handleMessageSync and handleEncryptedMessage do
        // nothing.
        sessionKey = cryptoManager.deriveSharedSecret(serverPublicKey)
    }

    private fun handleSessionEstablished(json: JSONObject) {
        val sessionId = json.getString("session_id")
        val deviceName = json.optString("browser", "Unknown")
        val deviceOS = json.optString("os", "Unknown")

        // Remembered so that session_ended and terminateSession can tell whether it is this
        // connection that is ending.
        currentSessionId = sessionId

        val session = WebSession(
            sessionId = sessionId,
            deviceName = deviceName,
            deviceOS = deviceOS,
            connectedAt = System.currentTimeMillis(),
            lastActive = System.currentTimeMillis(),
            isActive = true
        )

        // Connected makes connectToWeb refuse a second connection and lets notifyNewMessage start
        // forwarding.
        _connectionState.value = WebConnectionState.Connected(session)

        Log.d(TAG, "Web session established: $sessionId")

        // Initiate contact and message sync
        syncInitialData()
    }

    private fun handleMessageSync(json: JSONObject) {
        val message = json.getJSONObject("message")

        // Decryption runs on the IO scope, off the socket thread, so listeners are called on an IO
        // thread.
        scope.launch {
            // Decrypt message content
            val encryptedContent = Base64.getDecoder().decode(message.getString("content"))
            // If no session key exists yet, the synced message is dropped without a log entry.
            sessionKey?.let { key ->
                val decryptedContent = cryptoManager.decryptAES(encryptedContent, key)
                Log.d(TAG, "Received message from web")
                val recipient = message.optString("recipient")
                // A message with no recipient is decrypted but not delivered. Otherwise every
                // listener receives the recipient and the text, in the order they were added.
                if (recipient.isNotEmpty()) browserMessageListeners.forEach { it(recipient, String(decryptedContent)) }
            }
        }
    }

    private fun handleContactSync(json: JSONObject) {
        Log.d(TAG, "Contact sync received")
    }

    private fun handleCallSignal(json: JSONObject) {
        val callType = json.optString("call_type")
        val action = json.optString("action")

        Log.d(TAG, "Call signal from web: $action ($callType)")
    }

    /**
     * The whole list is replaced. A missing required field in any one entry throws, and the entire
     * update is discarded by handleMessage's catch.
     */
    private fun handleSessionList(json: JSONObject) {
        val sessionsArray = json.getJSONArray("sessions")
        val sessions = mutableListOf<WebSession>()

        for (i in 0 until sessionsArray.length()) {
            val sessionJson = sessionsArray.getJSONObject(i)
            sessions.add(
                WebSession(
                    sessionId = sessionJson.getString("session_id"),
                    deviceName = sessionJson.optString("browser", "Unknown"),
                    deviceOS = sessionJson.optString("os", "Unknown"),
                    connectedAt = sessionJson.getLong("connected_at"),
                    lastActive = sessionJson.getLong("last_active"),
                    isActive = sessionJson.getBoolean("is_active")
                )
            )
        }

        _activeSessions.value = sessions
    }

    private fun handleSessionEnded(json: JSONObject) {
        val sessionId = json.getString("session_id")
        Log.d(TAG, "Session ended: $sessionId")

        // When another browser's session ends, this connection stays up and only the list is
        // pruned.
        if (sessionId == currentSessionId) {
            cleanup()
            _connectionState.value = WebConnectionState.Disconnected
        }

        // Remove from active sessions
        _activeSessions.value = _activeSessions.value.filterNot { it.sessionId == sessionId }
    }

    private fun handleError(json: JSONObject) {
        val errorMessage = json.optString("message", "Unknown error")
        Log.e(TAG, "Web error: $errorMessage")

        // The socket is not closed here, so a later session_established can move the state back to
        // Connected.
        _connectionState.value = WebConnectionState.Error(errorMessage)
    }

    /**
     * Decrypted bytes go through the same dispatch as text frames, so an encrypted frame can carry
     * any message type.
     */
    private fun handleEncryptedMessage(data: ByteArray) {
        sessionKey?.let { key ->
            try {
                val decrypted = cryptoManager.decryptAES(data, key)
                val message = String(decrypted)
                handleMessage(message)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to decrypt message", e)
            }
        }
    }

    private fun syncInitialData() {
        // Request initial data sync
        val syncRequest = JSONObject().apply {
            put("type", "sync_request")
            put("include_messages", true)
            put("include_contacts", true)
            put("since", 0) // Get all data
        }

        webSocket?.send(syncRequest.toString())
    }

    /**
     * Does nothing until a session key exists. The content is AES-encrypted, then Base64-encoded
     * into the JSON.
     */
    fun sendMessage(recipientPublicKey: String, content: String) {
        sessionKey?.let { key ->
            // Encrypt message content
            val encrypted = cryptoManager.encryptAES(content.toByteArray(), key)

            val messageData = JSONObject().apply {
                put("type", "send_message")
                put("recipient", recipientPublicKey)
                put("content", Base64.getEncoder().encodeToString(encrypted))
                put("timestamp", System.currentTimeMillis())
            }

            webSocket?.send(messageData.toString())
        }
    }

    fun notifyNewMessage(
        messageId: String,
        content: String,
        senderPublicKey: String,
        recipientPublicKey: String,
        isFromMe: Boolean,
        timestamp: Long
    ) {
        // Outside the Connected state the notification is dropped, not queued.
        if (_connectionState.value !is WebConnectionState.Connected) {
            return
        }

        // The conversation partner is the other side of the message
        val contactPublicKey = if (isFromMe) recipientPublicKey else senderPublicKey

        val msgData = JSONObject().apply {
            put("id", messageId)
            put("content", content)
            put("timestamp", timestamp)
            put("isFromMe", isFromMe)
            put("senderPublicKey", senderPublicKey)
            put("recipientPublicKey", recipientPublicKey)
        }

        val payload = JSONObject().apply {
            put("type", "new_message")
            put("contactPublicKey", contactPublicKey)
            put("message", msgData)
        }

        webSocket?.send(payload.toString())
        Log.d(TAG, "Sent new message notification to web session")
    }

    /**
     * No connection-state check is made; it is sent whenever a socket reference exists.
     */
    fun sendTypingIndicator(recipientPublicKey: String, isTyping: Boolean) {
        val typingData = JSONObject().apply {
            put("type", "typing")
            put("recipient", recipientPublicKey)
            put("is_typing", isTyping)
        }

        webSocket?.send(typingData.toString())
    }

    fun initiateCallFromWeb(recipientPublicKey: String, isVideo: Boolean) {
        val callData = JSONObject().apply {
            put("type", "call_initiate")
            put("recipient", recipientPublicKey)
            put("is_video", isVideo)
            put("timestamp", System.currentTimeMillis())
        }

        webSocket?.send(callData.toString())
    }

    /**
     * The request is sent before disconnect, because disconnect clears webSocket and any later
     * send would do nothing.
     */
    fun terminateSession(sessionId: String) {
        val terminateData = JSONObject().apply {
            put("type", "terminate_session")
            put("session_id", sessionId)
        }

        webSocket?.send(terminateData.toString())

        if (sessionId == currentSessionId) {
            disconnect()
        }
    }

    /**
     * Sends before disconnecting, for the same reason as terminateSession.
     */
    fun terminateAllSessions() {
        val terminateData = JSONObject().apply {
            put("type", "terminate_all_sessions")
        }

        webSocket?.send(terminateData.toString())
        disconnect()
    }

    private fun startPingJob() {
        // Cancelling the previous loop keeps ping loops from stacking when the socket reopens.
        pingJob?.cancel()
        pingJob = scope.launch {
            // The first ping goes out one full interval after opening. isActive ends the loop once
            // cleanup cancels the job.
            while (isActive) {
                delay(PING_INTERVAL)
                sendPing()
            }
        }
    }

    private fun sendPing() {
        val ping = JSONObject().apply {
            put("type", "ping")
            put("timestamp", System.currentTimeMillis())
        }
        webSocket?.send(ping.toString())
    }

    /**
     * Answers the server's "ping" message type.
     */
    private fun sendPong() {
        val pong = JSONObject().apply {
            put("type", "pong")
            put("timestamp", System.currentTimeMillis())
        }
        webSocket?.send(pong.toString())
    }

    /**
     * close only starts the handshake. The state becomes Disconnected when onClosed later arrives,
     * and cleanup clears the fields right away.
     */
    fun disconnect() {
        webSocket?.close(1000, "User disconnected")
        cleanup()
    }

    /**
     * Running cleanup twice is harmless, since it only cancels the job and assigns nulls. Both
     * disconnect and the close callbacks call it.
     */
    private fun cleanup() {
        pingJob?.cancel()
        pingJob = null
        webSocket = null
        sessionKey = null
        currentSessionId = null
        // Clearing the payload keeps an old pairing code from being offered after the connection
        // ends.
        _qrCodeData.value = null
    }

    /**
     * After the scope is cancelled, new ping loops and synced-message jobs launched in it no
     * longer run.
     */
    fun destroy() {
        disconnect()
        scope.cancel()
    }
}
