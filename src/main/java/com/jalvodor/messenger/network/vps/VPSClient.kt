/*
 * Talks to one relay over OkHttp, using JSON POSTs and GETs plus a call WebSocket. Outgoing
 * messages, call signals, audio, IPFS uploads, queue notices and push requests are single POSTs.
 * Incoming messages and call signals arrive through polling loops in scope, which hand results to
 * the listeners. Call signals can also come from the WebSocket. currentCallId is shared state
 * updated by trackCall for signals in both directions, and it decides whether polling also fetches
 * audio and whether the WebSocket URL names a call. Relay paths address an identity by the
 * Base64URL form of its key.
 */
package com.jalvodor.messenger.network.vps

import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.BuildConfig
import com.jalvodor.messenger.network.encryption.CryptoManager
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Client for the relay server (VPS): store-and-forward of end-to-end encrypted messages, call
 * signals and call media, IPFS upload and queueing, and push wake requests.
 *
 * The relay is BuildConfig.VPS_URL and the IPFS gateway BuildConfig.PINATA_GATEWAY unless the
 * system properties `oshi.vps.url` / `oshi.ipfs.gateway` name another one (see README).
 */
@Singleton
class VPSClient(private val cryptoManager: CryptoManager) {

    companion object {
        private const val TAG = "VPSClient"
        /**
         * The call loop runs every second and the message loop every 3 seconds, each counted after
         * its work finishes.
         */
        private const val CALL_POLL_INTERVAL_MS = 1000L
        private const val MESSAGE_POLL_INTERVAL_MS = 3000L
    }

    private val baseUrl = (System.getProperty("oshi.vps.url") ?: BuildConfig.VPS_URL).trimEnd('/')
    private val ipfsGateway = (System.getProperty("oshi.ipfs.gateway") ?: BuildConfig.PINATA_GATEWAY).trimEnd('/')

    /**
     * One client carries the 10 s connect and 15 s read timeouts for every request this class
     * makes.
     */
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failing loop or WebSocket task from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /** This identity's public key (standard Base64), as the relay addresses it. */
    val myPublicKey: String
        get() = cryptoManager.getPublicKeyString()

    /** The call this client is signalling for, set by call requests/accepts and cleared by end/reject. */
    @Volatile
    var currentCallId: String? = null

    /**
     * Callbacks from a socket that has since been replaced are ignored by callWebSocketGone's
     * identity check.
     */
    @Volatile
    var callWebSocket: WebSocket? = null

    /**
     * newWebSocket returns before the handshake, so this flag marks the time between onOpen and
     * close or failure.
     */
    @Volatile
    private var callWebSocketOpen = false

    /** Set once the relay acks the call WebSocket with a binary frame. */
    @Volatile
    var serverSupportsBinary = false

    // DIAG counters read by ReceiveCallAudioPackets / ReceiveCallVideoPackets
    var diagAudioPollCount = 0L
    /**
     * These counters only count calls and packets; the receive functions increment them.
     */
    var diagVideoPollCount = 0L
    var diagVideoPollPackets = 0L

    /**
     * Listeners get every fetched message, including fetches made outside the polling loop.
     */
    private val messageListeners = CopyOnWriteArrayList<(VPSMessage) -> Unit>()
    /**
     * The jobs are kept so starting again does not duplicate a loop and stopPolling can cancel
     * both.
     */
    private var messagePollingJob: Job? = null
    private var callPollingJob: Job? = null
    /**
     * Set by startCallPolling. WebSocket text signals are dropped while it is null.
     */
    private var callSignalListener: ((CallSignal) -> Unit)? = null

    // Audio packets the relay pushed over the call WebSocket, handed out by receiveCallAudioPackets.
    private val webSocketAudio = ConcurrentLinkedQueue<ByteArray>()

    /** Base64 public key to the unpadded Base64URL form used in relay paths. */
    fun publicKeyToBase64url(publicKey: String): String =
        publicKey.replace('+', '-').replace('/', '_').trimEnd('=')

    /**
     * Example: "ab+/cd==" becomes "ab-_cd".
     */
    private fun keyPath(publicKey: String) = publicKeyToBase64url(publicKey)

    /**
     * POST [json] to [url]; true on 2xx. Network failures throw IOException.
     */
    private suspend fun post(url: String, json: JSONObject): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .post(json.toString().toRequestBody("application/json".toMediaType()))
            .addHeader("X-OSHI-Platform", "android")
            .build()
        // use closes the response. A non-2xx status gives false, while network exceptions
        // propagate to the caller.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) Log.w(TAG, "POST $url → HTTP ${response.code}")
            response.isSuccessful
        }
    }

    private suspend fun getJsonArray(url: String): JSONArray? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).get().addHeader("X-OSHI-Platform", "android").build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "GET $url → HTTP ${response.code}")
                null
            } else JSONArray(response.body?.string() ?: "[]")
        }
    }

    // ============ Messages ============

    /**
     * Encrypt [content] for [recipientPublicKey] with CryptoManager and send it through the relay.
     * Returns false when it could not be encrypted or sent.
     */
    suspend fun sendMessage(recipientPublicKey: String, content: String): Boolean {
        // Encryption errors return false without touching the network.
        val encrypted = try {
            cryptoManager.encryptMessage(content, recipientPublicKey)
        } catch (e: Exception) {
            Log.e(TAG, "Cannot encrypt for ${recipientPublicKey.take(8)}: ${e.message}")
            return false
        }
        return sendMessage(recipientPublicKey, encrypted)
    }

    /**
     * Send an already encrypted message. Returns false when the relay refused it or could not be
     * reached.
     */
    suspend fun sendMessage(
        recipientPublicKey: String,
        encryptedContent: ByteArray,
        messageId: String = UUID.randomUUID().toString()
    ): Boolean {
        // The content is Base64 without line breaks, and the timestamp is local milliseconds.
        val json = JSONObject().apply {
            put("id", messageId)
            put("senderPublicKey", myPublicKey)
            put("recipientPublicKey", recipientPublicKey)
            put("encryptedContent", Base64.encodeToString(encryptedContent, Base64.NO_WRAP))
            put("timestamp", System.currentTimeMillis())
            put("type", "message")
        }
        // Every exception becomes false, unlike sendCallSignal, which lets network errors through.
        return try {
            post("$baseUrl/api/messages", json)
        } catch (e: Exception) {
            Log.w(TAG, "Send to ${recipientPublicKey.take(8)} failed: ${e.message}")
            false
        }
    }

    /** Register [listener] for every message the relay delivers to this identity. */
    fun addMessageListener(listener: (VPSMessage) -> Unit) {
        messageListeners.add(listener)
    }

    /**
     * Fetch what the relay holds for this identity (direct messages, then the IPFS envelopes
     * queued for it) and hand each to the listeners. Throws when the relay is unreachable.
     */
    suspend fun fetchMessages(): List<VPSMessage> = withContext(Dispatchers.IO) {
        val me = keyPath(myPublicKey)
        // An HTTP error counts as no direct messages, while a network error throws.
        val direct = getJsonArray("$baseUrl/api/messages/$me") ?: JSONArray()
        val messages = mutableListOf<VPSMessage>()
        for (i in 0 until direct.length()) {
            // A malformed item is skipped and the rest of the batch is kept.
            try {
                messages.add(VPSMessage.fromJson(direct.getJSONObject(i)))
            } catch (e: Exception) {
                Log.w(TAG, "Skipping malformed relay message: ${e.message}")
            }
        }
        for (entry in FetchMessagesViaIPFSIpfsHashes("$baseUrl/api/ipfs/pending/$me")) {
            // Each entry is {"cid", "senderPublicKey"}: the key that queued it is the envelope's sender.
            val queued = if (entry.trimStart().startsWith("{")) JSONObject(entry) else JSONObject().put("cid", entry)
            val cid = queued.getString("cid")
            // A CID whose content cannot be fetched is skipped.
            val content = fetchFromIPFS(cid) ?: continue
            // The CID is used as the message ID. The timestamp is the local fetch time and the
            // type is "ipfs".
            messages.add(VPSMessage(cid, queued.optString("senderPublicKey"), myPublicKey, content, System.currentTimeMillis(), "ipfs"))
        }
        // Direct messages reach the listeners before IPFS ones, on this IO thread.
        messages.forEach { message -> messageListeners.forEach { it(message) } }
        messages
    }

    /** Poll the relay for messages every few seconds, handing them to the listeners. */
    fun startMessagePolling() {
        // Only one message loop runs at a time.
        if (messagePollingJob?.isActive == true) return
        messagePollingJob = scope.launch {
            while (isActive) {
                try {
                    fetchMessages()
                } catch (e: Exception) {
                    Log.w(TAG, "Message poll failed: ${e.message}")
                }
                delay(MESSAGE_POLL_INTERVAL_MS)
            }
        }
    }

    /** Stop polling the relay for messages and call signals (the identity they were fetched for is gone). */
    fun stopPolling() {
        // Cancelled jobs can be started again with startMessagePolling and startCallPolling.
        messagePollingJob?.cancel()
        callPollingJob?.cancel()
    }

    // ============ IPFS ============

    /** Upload [content] to IPFS through the relay; returns its CID, or null on failure. */
    suspend fun uploadToIPFS(content: String): String? = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url("$baseUrl/api/ipfs/upload")
                .post(content.toRequestBody("application/json".toMediaType()))
                .addHeader("X-OSHI-Platform", "android")
                .build()
            httpClient.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // A missing or empty cid gives null.
                    JSONObject(response.body?.string() ?: "{}").optString("cid").ifEmpty { null }
                } else {
                    Log.w(TAG, "IPFS upload failed: HTTP ${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "IPFS upload failed: ${e.message}")
            null
        }
    }

    /** Queue [cid] at the relay for [recipientPublicKey]; false when the relay did not take it. */
    suspend fun notifyVPSQueue(recipientPublicKey: String, cid: String): Boolean {
        // The relay keeps the CID for the recipient, who gets it through the pending path in
        // fetchMessages.
        val json = JSONObject().apply {
            put("recipientPublicKey", recipientPublicKey)
            put("senderPublicKey", myPublicKey)
            put("cid", cid)
        }
        return try {
            post("$baseUrl/api/ipfs/notify", json)
        } catch (e: Exception) {
            Log.w(TAG, "Queueing $cid for ${recipientPublicKey.take(8)} failed: ${e.message}")
            false
        }
    }

    /** Content of [cid] from the relay's IPFS proxy, else from the public gateway; null if neither has it. */
    private suspend fun fetchFromIPFS(cid: String): ByteArray? {
        // The relay proxy is tried first. An IOException there falls through to the gateway, and
        // other exceptions propagate.
        val viaRelay = try {
            FetchFromIPFSResponse1(Request.Builder().url("$baseUrl/api/ipfs/$cid").get().build())
                .use { if (it.isSuccessful) it.body?.bytes() else null }
        } catch (e: IOException) {
            null
        }
        if (viaRelay != null) return viaRelay
        return try {
            FetchFromIPFSResponse2(Request.Builder().url("$ipfsGateway/ipfs/$cid").get().build())
                .use { if (it.isSuccessful) it.body?.bytes() else null }
        } catch (e: IOException) {
            Log.w(TAG, "IPFS fetch of $cid failed: ${e.message}")
            null
        }
    }

    // ============ Call signalling ============

    private fun trackCall(signal: CallSignal, outgoing: Boolean = false) {
        // An outgoing request always sets the call, while an incoming one only sets it when idle.
        // Example: with current "A", an incoming request "B" keeps "A", and a CALL_END for "B"
        // still keeps "A".
        when (signal.type) {
            CallSignalType.CALL_REQUEST -> if (outgoing || currentCallId == null) currentCallId = signal.callId
            CallSignalType.CALL_ACCEPT -> currentCallId = signal.callId
            CallSignalType.CALL_END, CallSignalType.CALL_REJECT ->
                if (currentCallId == signal.callId) currentCallId = null
            else -> {}
        }
    }

    /**
     * Send [signal] to [recipientPublicKey]. Returns false when the relay refused it; throws
     * IOException when the relay cannot be reached.
     */
    suspend fun sendCallSignal(recipientPublicKey: String, signal: CallSignal): Boolean {
        // The call is tracked before posting, so a refused or failed POST still leaves
        // currentCallId set.
        trackCall(signal, outgoing = true)
        val json = JSONObject().apply {
            put("callId", signal.callId)
            // An empty sender on the signal is replaced by this identity's key.
            put("sender", signal.senderPublicKey.ifEmpty { myPublicKey })
            put("recipient", recipientPublicKey)
            put("type", signal.type.name)
            put("payload", Base64.encodeToString(signal.payload, Base64.NO_WRAP))
            put("timestamp", signal.timestamp)
            put("privacy_mode", signal.privacyMode)
        }
        // This call is not wrapped, so an IOException reaches the caller.
        return post("$baseUrl/api/call/signal", json)
    }

    /** Call signals the relay holds for this identity. Throws when the relay is unreachable. */
    suspend fun pollCallSignals(): List<CallSignal> {
        // An HTTP error gives an empty list. Polled signals count as incoming for trackCall.
        val array = getJsonArray("$baseUrl/api/call/signals/${keyPath(myPublicKey)}") ?: return emptyList()
        return (0 until array.length()).map { CallSignal.fromJson(array.getJSONObject(it)) }
            .onEach { trackCall(it) }
    }

    /**
     * Poll the relay for call signals and, during a call, its audio (handed on as AUDIO_DATA
     * signals), passing each to [onSignal]. Signals pushed over the call WebSocket go there too.
     */
    fun startCallPolling(onSignal: (CallSignal) -> Unit) {
        // The listener is kept so that call WebSocket text signals reach it too.
        callSignalListener = onSignal
        // Starting again replaces the running loop and its listener.
        callPollingJob?.cancel()
        callPollingJob = scope.launch {
            while (isActive) {
                try {
                    pollCallSignals().forEach(onSignal)
                    // Audio is fetched only during a call. Each packet is wrapped as AUDIO_DATA
                    // with an empty sender and local time.
                    currentCallId?.let { callId ->
                        for (packet in receiveCallAudioPackets(callId)) {
                            onSignal(CallSignal(callId, "", CallSignalType.AUDIO_DATA, packet, System.currentTimeMillis()))
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Call poll failed: ${e.message}")
                }
                // One failed round is logged, and polling continues.
                delay(CALL_POLL_INTERVAL_MS)
            }
        }
    }

    // ============ Call media ============

    /**
     * Send a call audio packet. Without [recipientPublicKey] the relay forwards it to the other
     * side of [callId]. Returns false when it was not taken.
     */
    suspend fun sendCallAudio(callId: String, audioData: ByteArray, recipientPublicKey: String? = null): Boolean {
        val json = JSONObject().apply {
            put("callId", callId)
            put("sender", myPublicKey)
            // The recipient field is omitted entirely when null.
            recipientPublicKey?.let { put("recipient", it) }
            put("audio", Base64.encodeToString(audioData, Base64.NO_WRAP))
        }
        return try {
            post("$baseUrl/api/call/audio", json)
        } catch (e: Exception) {
            false
        }
    }

    /** Audio packets for [callId]: those pushed over the call WebSocket, then those the relay buffered. */
    suspend fun receiveCallAudioPackets(callId: String): List<ByteArray> {
        // Only this counter is touched before the queue is drained.
        diagAudioPollCount++
        val pushed = generateSequence { webSocketAudio.poll() }.toList()
        // Packets pushed over the WebSocket come first, followed by those buffered at the relay.
        return pushed + ReceiveCallAudioPackets(mediaUrl("audio", callId))
    }

    /** Video packets the relay buffered for [callId]. */
    suspend fun receiveCallVideoPackets(callId: String): List<ByteArray> {
        diagVideoPollCount++
        return ReceiveCallVideoPackets(mediaUrl("video", callId))
    }

    /**
     * The callId is URL-encoded for the query, so "a b" becomes "a+b".
     */
    private fun mediaUrl(kind: String, callId: String) =
        "$baseUrl/api/call/$kind/${keyPath(myPublicKey)}?callId=${URLEncoder.encode(callId, "UTF-8")}"

    // ============ Call WebSocket ============

    fun isCallWebSocketConnected(): Boolean = callWebSocket != null && callWebSocketOpen

    /**
     * Open the call WebSocket. The relay registers this identity from the query and answers with
     * a binary ack when it takes binary audio; otherwise ConnectCallWebSocketOnOpen registers
     * over JSON.
     */
    fun connectCallWebSocket() {
        // The old socket closes with the normal close code. Its later onClosed finds a different
        // callWebSocket and changes nothing.
        callWebSocket?.close(1000, "reconnect")
        callWebSocketOpen = false
        // Binary support must be confirmed again by the new socket's first binary frame.
        serverSupportsBinary = false
        // The URL names a callId only while a call is current.
        val url = "$baseUrl/ws/call?publicKey=${keyPath(myPublicKey)}" +
            (currentCallId?.let { "&callId=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        val request = Request.Builder().url(url).addHeader("X-OSHI-Platform", "android").build()
        callWebSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // Open is marked before registration starts, so sends can proceed once binary
                // support is known.
                callWebSocketOpen = true
                scope.launch { ConnectCallWebSocketOnOpen() }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                // The first binary frame is the relay's ack; later ones are audio packets.
                if (!serverSupportsBinary) serverSupportsBinary = true
                else webSocketAudio.add(bytes.toByteArray())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames carrying a callId are call signals; others are relay notices.
                val json = try { JSONObject(text) } catch (e: Exception) { return }
                // Frames without a callId are ignored.
                if (json.optString("callId").isEmpty()) return
                val signal = CallSignal.fromJson(json)
                // Pushed signals update currentCallId exactly like polled ones.
                trackCall(signal)
                callSignalListener?.invoke(signal)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                callWebSocketGone(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "🔌 Call WebSocket failed: ${t.message}")
                callWebSocketGone(webSocket)
            }
        })
    }

    private fun callWebSocketGone(webSocket: WebSocket) {
        // Events from a socket that was already replaced are ignored.
        if (callWebSocket !== webSocket) return
        callWebSocket = null
        callWebSocketOpen = false
        serverSupportsBinary = false
    }

    /**
     * Send a call packet over the call WebSocket: raw binary once the relay acked binary, JSON
     * before. Returns false when the socket is not connected or would not take it.
     */
    fun sendCallAudioViaWebSocket(callId: String, audioData: ByteArray, recipientPublicKey: String): Boolean {
        val webSocket = callWebSocket
        // A socket that exists but has not opened yet is refused.
        if (webSocket == null || !isCallWebSocketConnected()) return false
        return if (serverSupportsBinary) {
            // OkHttp's send returns false when the socket is closing or closed, or its queue is
            // full.
            webSocket.send(audioData.toByteString())
        } else {
            // The JSON form carries callId and recipient, which raw binary frames do not.
            webSocket.send(JSONObject().apply {
                put("type", "audio")
                put("callId", callId)
                put("recipient", recipientPublicKey)
                put("audio", Base64.encodeToString(audioData, Base64.NO_WRAP))
            }.toString())
        }
    }

    // ============ Push ============

    /** Ask the relay to push a notification to [recipientPublicKey]. */
    suspend fun sendPushNotification(
        recipientPublicKey: String,
        type: String,
        title: String,
        body: String,
        data: Map<String, String>
    ): Boolean {
        val json = JSONObject().apply {
            put("recipientPublicKey", recipientPublicKey)
            put("senderPublicKey", myPublicKey)
            put("type", type)
            put("title", title)
            put("body", body)
            // Values from the data map are sent as a nested JSON object.
            put("data", JSONObject(data))
        }
        // The overload taking the JSON and URL runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            sendPushNotification(json, "$baseUrl/api/push/send", recipientPublicKey, type)
        }
    }

    /**
     * The same body serves VoIP and FCM wakes. The timestamp is local milliseconds at build time.
     */
    private fun callWakeJson(
        recipientPublicKey: String,
        callerPublicKey: String,
        callerName: String,
        callId: String,
        isVideoCall: Boolean
    ) = JSONObject().apply {
        put("recipientPublicKey", recipientPublicKey)
        put("callerPublicKey", callerPublicKey)
        put("callerName", callerName)
        put("callId", callId)
        put("isVideoCall", isVideoCall)
        put("timestamp", System.currentTimeMillis())
    }

    /** Ask the relay to send a VoIP push for an incoming call to [recipientPublicKey]. */
    suspend fun sendVoIPPush(
        recipientPublicKey: String,
        callerPublicKey: String,
        callerName: String,
        callId: String,
        isVideoCall: Boolean
    ): Boolean {
        val json = callWakeJson(recipientPublicKey, callerPublicKey, callerName, callId, isVideoCall)
        // Posts the wake to the VoIP push route on the IO dispatcher.
        return withContext(Dispatchers.IO) { sendVoIPPushResult(json, "$baseUrl/api/push/voip") }
    }

    /** Ask the relay to send an FCM call wake to [recipientPublicKey]. */
    suspend fun sendFcmCallWake(
        recipientPublicKey: String,
        callerPublicKey: String,
        callerName: String,
        callId: String,
        isVideoCall: Boolean
    ): Boolean {
        val json = callWakeJson(recipientPublicKey, callerPublicKey, callerName, callId, isVideoCall)
        return withContext(Dispatchers.IO) {
            // The FCM wake goes to its own route, together with the recipient key.
            sendFcmCallWake(json, "$baseUrl/api/push/call-wake", recipientPublicKey)
        }
    }
}
