/*
 * Runs the media side of a call on top of CallManager's signalling: startAudio resets counters and
 * buffers, picks AAC-ELD or PCM and launches capture and playback, and stopAudio tears all of it
 * down. Every outgoing frame goes through sealFrame, which writes a kind byte and a big-endian
 * sequence and seals them with the session key, and then through sendFrame, which tries the call
 * WebSocket before HTTP. Incoming frames are opened in handleAudioData and checked against the
 * current peer. handleFrame then dispatches them under receiveLock to the jitter buffer, FEC, the
 * video manager or the ping latency meter. Results surface as StateFlows.
 */
package com.jalvodor.messenger.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.CrossPlatformMessage
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.MessageType
import com.jalvodor.messenger.network.vps.CallSignal
import com.jalvodor.messenger.network.vps.CallSignalType
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.audio.AacEldCodec
import com.jalvodor.messenger.service.audio.AdaptiveBitrateController
import com.jalvodor.messenger.service.audio.AudioJitterBuffer
import com.jalvodor.messenger.service.audio.CallQualityStats
import com.jalvodor.messenger.service.audio.ForwardErrorCorrection
import com.jalvodor.messenger.service.audio.JitterBufferStats
import com.jalvodor.messenger.service.audio.NetworkQuality
import dagger.hilt.android.qualifiers.ApplicationContext
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * EnhancedCallManager - the call engine the app's screens use.
 *
 * Builds on [CallManager]'s signalling (request, accept, decline, end over mesh or relay) and
 * adds:
 * - Sequenced, AES-GCM sealed media frames with XOR forward error correction
 * - Jitter-buffered playback with packet loss concealment
 * - AAC-ELD when the device has the codec, raw PCM otherwise
 * - Keepalive pings that measure latency, quality/bitrate statistics, network hand-over
 * - Wake pushes and fast signal polling while an outgoing call rings
 * - Call signals arriving over the cross-platform mesh
 * - Group call signals and the audio of a joined group call, handed to [GroupCallManager]
 */
@Singleton
class EnhancedCallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    vpsClient: VPSClient,
    meshManager: MeshNetworkManager,
    private val crossPlatformMesh: CrossPlatformMesh,
    private val cryptoManager: CryptoManager,
    database: AppDatabase,
    internal val videoCallManager: VideoCallManager,
    internal val groupCallManager: GroupCallManager
) : CallManager(context, vpsClient, meshManager, cryptoManager, database) {

    companion object {
        private const val TAG = "EnhancedCallManager"

        // Media frame kinds: the first byte of every sealed frame, followed by an 8-byte sequence.
        private const val FRAME_PCM: Byte = 0x01
        private const val FRAME_AAC: Byte = 0x02
        private const val FRAME_VIDEO: Byte = 0x03
        private const val FRAME_VIDEO_TOGGLE: Byte = 0x04
        /**
         * A ping carries the sender's clock in milliseconds as 8 bytes, and the pong echoes that
         * body back unchanged so the sender can work out the round trip.
         */
        private const val FRAME_PING: Byte = 0x05
        private const val FRAME_PONG: Byte = 0x06
        /**
         * Nine bytes: the kind byte plus the big-endian Long sequence.
         */
        private const val HEADER_SIZE = 9

        // Broadcast by MainActivity for the picture-in-picture window's buttons.
        private const val ACTION_TOGGLE_MUTE = "com.jalvodor.messenger.call.TOGGLE_MUTE"
        private const val ACTION_END_CALL = "com.jalvodor.messenger.call.END_CALL"
        // Broadcast by OshiConnection when Telecom answers or rejects the ringing call.
        private const val ACTION_CALL_ACCEPTED = "com.jalvodor.messenger.CALL_ACCEPTED"
        private const val ACTION_CALL_DECLINED = "com.jalvodor.messenger.CALL_DECLINED"
    }

    // ============ Quality state ============

    internal val _connectionQuality = MutableStateFlow(NetworkQuality.GOOD)
    val connectionQuality: StateFlow<NetworkQuality> = _connectionQuality.asStateFlow()

    /**
     * Starts as VPS and is set only in startCall, before signalling begins.
     */
    private val _connectionType = MutableStateFlow(ConnectionType.VPS)
    val connectionType: StateFlow<ConnectionType> = _connectionType.asStateFlow()

    /**
     * Set to half of each measured ping round trip, in milliseconds.
     */
    internal val _latencyMs = MutableStateFlow(0L)
    val latencyMs: StateFlow<Long> = _latencyMs.asStateFlow()

    internal val _bitrateLevel = MutableStateFlow(AdaptiveBitrateController.BitrateLevel.MEDIUM)
    val bitrateLevel: StateFlow<AdaptiveBitrateController.BitrateLevel> = _bitrateLevel.asStateFlow()

    internal val _callQualityStats = MutableStateFlow(CallQualityStats())
    val callQualityStats: StateFlow<CallQualityStats> = _callQualityStats.asStateFlow()

    internal val _jitterBufferStats = MutableStateFlow<JitterBufferStats?>(null)

    /**
     * Flipped only by toggleBluetooth, after the SCO calls are made.
     */
    private val _isBluetoothOn = MutableStateFlow(false)
    val isBluetoothOn: StateFlow<Boolean> = _isBluetoothOn.asStateFlow()

    /** Whether the peer currently sends video (it toggles this with a video-toggle frame). */
    private val _isRemoteVideoOn = MutableStateFlow(true)
    val isRemoteVideoOn: StateFlow<Boolean> = _isRemoteVideoOn.asStateFlow()

    /** The peer's latest decoded video frame. */
    val remoteVideoFrame: StateFlow<Bitmap?> = videoCallManager.remoteFrame

    // ============ Media pipeline ============

    internal val jitterBuffer = AudioJitterBuffer()
    internal val adaptiveBitrate = AdaptiveBitrateController()
    internal val fecReceiver = ForwardErrorCorrection()
    /**
     * Only sendAudio feeds this sender-side encoder, so its grouping state is kept apart from the
     * receiver's.
     */
    private val fecSender = ForwardErrorCorrection()
    /**
     * Null and false unless the codec started in startAudio; stopAudio releases the codec and
     * clears both.
     */
    internal var aacEldCodec: AacEldCodec? = null
    internal var useAacEld = false
    internal var lastAdaptiveBitrate = 0

    /**
     * Raised at the start of stopAudio, before the jobs are cancelled and the devices released,
     * and cleared again in startAudio.
     */
    @Volatile
    internal var audioStopping = false
    /**
     * stopAudio holds both locks, the record lock first, so teardown waits for any holder of
     * either lock.
     */
    internal val audioRecordLock = Any()
    internal val audioTrackLock = Any()

    /**
     * Wall-clock start of the current call's audio, or null while audio is stopped; it is volatile
     * because coroutines on other threads read it.
     */
    @Volatile
    internal var callConnectedTime: Long? = null
    /**
     * Refreshed by each received PCM or AAC frame and seeded in startAudio, so any silence gap is
     * counted from the start of the call.
     */
    @Volatile
    internal var lastAudioReceivedTime = 0L

    /** Sent with the wake pushes as the caller's name; set by initialize(publicKey, displayName). */
    internal var myDisplayName = ""

    /**
     * Makes handleFrame process one frame at a time, so the jitter buffer and FEC state never see
     * two frames at once.
     */
    private val receiveLock = Any()
    /**
     * Audio and video keep separate counters, each reset to 0 in startAudio and advancing on its
     * own.
     */
    private var audioSequence = 0L
    private var videoSequence = 0L
    private var playbackJob: Job? = null
    private var statsJob: Job? = null
    private var keepaliveJob: Job? = null
    private var networkCallback: NetworkMonitorCallback? = null
    private var proximityListener: ProximitySensorListener? = null
    /**
     * Keeps pipActionReceiver from being registered twice when initialize runs again.
     */
    private var pipActionsRegistered = false

    /** Only the jitter-buffered capture loop sends: two loops would write to [fecSender] at once. */
    override val plainCaptureLoop = false

    /**
     * Mute and hang-up taps from the picture-in-picture window, and Telecom's answer or reject of
     * the ringing incoming call.
     */
    private val pipActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                ACTION_TOGGLE_MUTE -> toggleMute()
                ACTION_END_CALL -> endCall()
                ACTION_CALL_ACCEPTED, ACTION_CALL_DECLINED -> {
                    val call = _currentCall.value
                    // Acts only on an incoming call whose id matches the broadcast's call_id
                    // extra, so an answer meant for a stale call or an outgoing call is ignored.
                    if (call == null || call.isOutgoing || call.callId != intent.getStringExtra("call_id")) return
                    // acceptCall and declineCall suspend, so they run on the manager's scope
                    // rather than inside onReceive.
                    scope.launch { if (intent.action == ACTION_CALL_ACCEPTED) acceptCall() else declineCall() }
                }
            }
        }
    }

    /**
     * Initialize with the user's public key, and also take call signals from the cross-platform
     * mesh and the picture-in-picture window's buttons.
     */
    override fun initialize(publicKey: String) {
        super.initialize(publicKey)
        if (!pipActionsRegistered) {
            val filter = IntentFilter().apply {
                addAction(ACTION_TOGGLE_MUTE)
                addAction(ACTION_END_CALL)
                addAction(ACTION_CALL_ACCEPTED)
                addAction(ACTION_CALL_DECLINED)
            }
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; the picture-in-picture
            // and Telecom intents are sent from within this app.
            ContextCompat.registerReceiver(context, pipActionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            pipActionsRegistered = true
        }
        // Only CALL_SIGNAL messages are taken, and each one is handled in its own coroutine so the
        // mesh callback returns at once.
        crossPlatformMesh.addMessageCallback { message ->
            if (message.type == MessageType.CALL_SIGNAL.name) {
                scope.launch { handleCrossPlatformMessageAsync(message) }
            }
        }
    }

    /**
     * Initialize with the user's public key and the name the wake pushes show to a callee.
     */
    fun initialize(publicKey: String, displayName: String) {
        // Stored before initialize so that the name is already in place for any wake push sent
        // later.
        myDisplayName = displayName
        initialize(publicKey)
    }

    /**
     * Start an outgoing call; while it rings, wake the peer by push and poll for its answer.
     */
    override suspend fun startCall(recipientPublicKey: String, recipientName: String, isVideoCall: Boolean): Result<String> {
        // Chosen before signalling: CROSS_PLATFORM when the cross-platform mesh can reach the peer
        // right now, otherwise VPS.
        _connectionType.value = when {
            crossPlatformMesh.isPeerReachable(recipientPublicKey) -> ConnectionType.CROSS_PLATFORM
            else -> ConnectionType.VPS
        }
        val result = super.startCall(recipientPublicKey, recipientName, isVideoCall)
        // Only a successful start launches the wake step and the fast signal poll, and both use
        // the returned call id.
        result.onSuccess { callId ->
            scope.launch { EnhancedCallManagerStartCall4(this@EnhancedCallManager, recipientPublicKey, callId, isVideoCall)() }
            scope.launch { pollCallSignalsFast() }
        }
        return result
    }

    /**
     * Waiting for an answer is handed to endUnansweredCall.
     */
    override suspend fun awaitAnswer() = endUnansweredCall()

    /**
     * Group call signals come as CALL_REQUESTs too: the group call engine takes those marked as
     * its own, and the one-to-one path drops them as unreadable.
     */
    override suspend fun handleCallSignal(signal: CallSignal) {
        // CALL_REQUESTs go to the group engine first and then still fall through to the one-to-one
        // handler below.
        if (signal.type == CallSignalType.CALL_REQUEST) groupCallManager.handleIncomingSignal(signal, myPublicKey)
        // Audio of the group call this device is in goes to the group call engine.
        if (signal.type == CallSignalType.AUDIO_DATA && groupCallManager.handleAudioPacket(signal.callId, signal.payload)) return
        super.handleCallSignal(signal)
    }

    /**
     * Call signals relayed by the cross-platform mesh carry the relay's JSON form.
     */
    internal suspend fun handleCrossPlatformMessage(message: CrossPlatformMessage) {
        // A failure to parse the JSON or build the CallSignal is logged and the message is
        // dropped, not thrown.
        val signal = try {
            CallSignal.fromJson(JSONObject(message.payload))
        } catch (e: Exception) {
            Log.w(TAG, "Unreadable cross-platform call signal: ${e.message}")
            return
        }
        handleCallSignal(signal)
    }

    /** Audio signals carry one sealed media frame from the current peer. */
    override fun handleAudioData(signal: CallSignal) {
        handleAudioPacket(signal.payload)
    }

    // ============ Media ============

    override fun playRingbackTone() {
        try {
            // Plays at volume 100 on the voice-call stream; the generator is kept in the shared
            // field so the loop can reach it.
            ringbackToneGenerator = android.media.ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100)
            ringbackJob = scope.launch { playRingbackToneLoop(this) }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play ringback tone: ${e.message}")
        }
    }

    override fun startAudio() {
        // Reset before any loop starts so that sequence numbers and buffered audio from an earlier
        // call cannot leak into this one.
        audioStopping = false
        audioSequence = 0
        videoSequence = 0
        jitterBuffer.reset()
        fecSender.reset()
        fecReceiver.reset()
        adaptiveBitrate.reset()
        // A fixed level from the settings pins the bitrate, while null leaves it adaptive.
        adaptiveBitrate.hold(callQualityLevel(context))
        callConnectedTime = System.currentTimeMillis()
        lastAudioReceivedTime = System.currentTimeMillis()

        // takeIf gives null when the encoder fails to start, so the call falls back to raw PCM
        // frames.
        aacEldCodec = AacEldCodec().takeIf { it.start() }
        useAacEld = aacEldCodec != null

        // Devices and focus come from CallManager; the jitter-buffered capture/playback pair takes
        // the place of its plain capture loop, which is not started (plainCaptureLoop).
        super.startAudio()
        audioJob = scope.launch { EnhancedCallManagerStartAudio1(this@EnhancedCallManager)(this) }
        playbackJob = scope.launch { EnhancedCallManagerStartAudio2(this@EnhancedCallManager)(this) }

        // A WebSocket failure is only logged; sendFrame still has the HTTP path when a socket send
        // reports failure.
        try {
            vpsClient.connectCallWebSocket()
        } catch (e: Exception) {
            Log.w(TAG, "Call WebSocket not available: ${e.message}")
        }
        // Both watchers skip registration when they are already active, so a repeated startAudio
        // does not stack them.
        watchNetwork()
        watchProximity()
    }

    override fun stopAudio() {
        // Raised before the cancels and the teardown so that anything still running sees the stop.
        audioStopping = true
        playbackJob?.cancel()
        statsJob?.cancel()
        keepaliveJob?.cancel()
        // Takes both locks, the record lock first, so base teardown cannot release the devices
        // while another holder of either lock is inside.
        synchronized(audioRecordLock) {
            synchronized(audioTrackLock) {
                super.stopAudio()
            }
        }
        // The codec is released after the devices stop and then cleared, so the next startAudio
        // creates a fresh one.
        aacEldCodec?.release()
        aacEldCodec = null
        useAacEld = false
        callConnectedTime = null
        videoCallManager.reset()

        // Unregistering a callback that is already removed throws; that is logged and ignored.
        networkCallback?.let {
            try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.w(TAG, "Network callback already gone: ${e.message}")
            }
        }
        // Cleared in every case so that watchNetwork registers afresh on the next call.
        networkCallback = null
        proximityListener?.let {
            (context.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(it)
        }
        proximityListener = null
    }

    /** The duration timer, the stats updater and the keepalive run for the connected call. */
    override fun startDurationTimer() {
        scope.launch { runDurationTimer() }
        // statsJob and keepaliveJob are kept so that stopAudio can cancel them.
        statsJob = scope.launch { runStatsUpdater() }
        keepaliveJob = scope.launch { runKeepalive() }
    }

    /** Seal one captured PCM frame (AAC-ELD encoded when available) and send it. */
    override suspend fun sendAudio(audioData: ByteArray) {
        // Encoding happens only while AAC-ELD is active; a null encode result falls back to
        // sending the raw PCM.
        val encoded = if (useAacEld) aacEldCodec?.encode(audioData) else null
        // Post-increment: this frame takes the current value, so the first frame of a call is 0.
        val seq = audioSequence++
        val body = encoded ?: audioData
        // The kind byte records which body was sent so the receiver knows whether it must decode.
        sendFrame(if (encoded != null) FRAME_AAC else FRAME_PCM, seq, body)
        // The encoder returns parity only when it completes a group, and the parity frame carries
        // the sequence of the packet that completed it.
        fecSender.addPacketForEncoding(body, seq)?.let { parity ->
            sendFrame(ForwardErrorCorrection.FEC_PACKET_TYPE, seq, parity)
        }
    }

    /** Send one encoded video frame to the peer. */
    internal suspend fun sendVideoPacket(rawVideoData: ByteArray) {
        // Video has its own counter, so its numbers never shift audio's FEC groups.
        sendFrame(FRAME_VIDEO, videoSequence++, rawVideoData)
    }

    /** Tell the peer that this side's video is paused (0) or resumed (1). */
    suspend fun sendVideoToggleSignal(enabled: Int) {
        // Nothing is sent without a current call or a session key.
        val call = _currentCall.value ?: return
        // The sequence is always 0; the receiver reads only the first body byte and treats any
        // non-zero value as on.
        val packet = sealFrame(FRAME_VIDEO_TOGGLE, 0, byteArrayOf(enabled.toByte())) ?: return
        // Only 0 counts as paused; any other value takes the resumed branch.
        if (enabled == 0) {
            EnhancedCallManagerSendVideoPausedSignal1(this, call, packet)()
        } else {
            EnhancedCallManagerSendVideoResumedSignal1(this, call, packet)()
        }
    }

    /** Ping the peer; its answer gives the round trip time. */
    internal suspend fun sendKeepalive() {
        // The body holds this device's clock and the pong echoes it back, so the round trip needs
        // no clock agreement with the peer.
        sendFrame(FRAME_PING, 0, longBytes(System.currentTimeMillis()))
    }

    /**
     * Open one sealed media frame from [authorizedPeer], the current call's peer.
     */
    internal fun handleAudioData(packet: ByteArray, authorizedPeer: String) {
        val call = _currentCall.value ?: return
        // Frames from anyone other than the current peer are dropped before any decryption.
        if (call.peerPublicKey != authorizedPeer) return
        val key = sessionKey ?: return
        // A wrong key or a tampered packet fails the AES-GCM tag check and is dropped.
        val frame = try {
            cryptoManager.decryptAESGCM(packet, key)
        } catch (e: Exception) {
            Log.w(TAG, "Dropping media frame that does not open: ${e.message}")
            return
        }
        if (frame.size < HEADER_SIZE) return
        // Read big-endian to match sealFrame; for example, header bytes 01 00 00 00 00 00 00 00 2A
        // give a PCM frame numbered 42.
        val header = ByteBuffer.wrap(frame, 0, HEADER_SIZE).order(ByteOrder.BIG_ENDIAN)
        val type = header.get()
        val seq = header.long
        // The body is copied out so that later stages own their own array.
        val body = frame.copyOfRange(HEADER_SIZE, frame.size)

        // Each relayed packet is handled in its own coroutine; the receive pipeline takes one at a
        // time.
        synchronized(receiveLock) { handleFrame(type, seq, body) }
    }

    private fun handleFrame(type: Byte, seq: Long, body: ByteArray) {
        when (type) {
            FRAME_PCM, FRAME_AAC -> {
                // Only real audio refreshes the received time; pings, video and parity frames do
                // not.
                lastAudioReceivedTime = System.currentTimeMillis()
                fecReceiver.storeReceivedPacket(body, seq)
                queueAudio(seq, type, body)
            }
            ForwardErrorCorrection.FEC_PACKET_TYPE -> {
                fecReceiver.processFECPacket(body)
                // A parity frame follows its group's last packet, so one gap in that group can
                // now be filled.
                val groupStart = (seq / 4) * 4
                // Example: parity with seq 7 scans 4 through 7, and any of those missing from the
                // jitter buffer is rebuilt if the group allows it.
                for (missing in groupStart..seq) {
                    if (jitterBuffer.hasPacket(missing)) continue
                    // A rebuilt packet takes this side's codec choice as its kind, because the
                    // parity frame does not say which kind it was.
                    fecReceiver.tryRecover(missing)?.let { queueAudio(missing, if (useAacEld) FRAME_AAC else FRAME_PCM, it) }
                }
            }
            FRAME_VIDEO -> videoCallManager.onFrameReceived(seq, body)
            // An empty body reads as null, which is not 0, so it counts as video on.
            FRAME_VIDEO_TOGGLE -> _isRemoteVideoOn.value = body.firstOrNull()?.toInt() != 0
            // The pong echoes the same sequence and body; sending suspends, so it runs in its own
            // coroutine and does not hold receiveLock.
            FRAME_PING -> scope.launch { sendFrame(FRAME_PONG, seq, body) }
            // Example: a ping sent at 1000 ms with its pong back at 1120 ms gives rtt 120 and
            // latency 60; a body that is not exactly 8 bytes is ignored.
            FRAME_PONG -> if (body.size == 8) {
                val rtt = System.currentTimeMillis() - ByteBuffer.wrap(body).long
                _latencyMs.value = rtt / 2
                adaptiveBitrate.reportLatency(rtt.toDouble())
            }
        }
    }

    private fun queueAudio(seq: Long, type: Byte, body: ByteArray) {
        // An AAC frame that cannot be decoded, or that arrives while no codec is running, is
        // dropped here.
        val pcm = if (type == FRAME_AAC) aacEldCodec?.decode(body) ?: return else body
        // Only packets the buffer accepts count toward the bitrate controller's received tally.
        if (jitterBuffer.addPacket(seq, pcm)) {
            adaptiveBitrate.reportPacketReceived()
        }
    }

    /** Scale 16-bit little-endian PCM by [gain]; null when there is nothing to scale. */
    internal fun applyPcmGain(pcm: ByteArray, gain: Float): ByteArray? {
        // Fewer than two bytes hold no complete 16-bit sample.
        if (pcm.size < 2) return null
        // Works on a copy so the caller's buffer stays as it was; an odd trailing byte is copied
        // unchanged.
        val out = pcm.copyOf()
        val samples = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (i in 0 until samples.limit()) {
            // Example: a sample of 20000 at gain 2.0 gives 40000, which is clamped to 32767; the
            // float product is truncated toward zero.
            samples.put(i, (samples.get(i) * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return out
    }

    private fun sealFrame(type: Byte, seq: Long, body: ByteArray): ByteArray? {
        // Without a session key there is nothing to seal with, so callers skip the send.
        val key = sessionKey ?: return null
        val frame = ByteBuffer.allocate(HEADER_SIZE + body.size).order(ByteOrder.BIG_ENDIAN)
            .put(type).putLong(seq).put(body).array()
        return cryptoManager.encryptAESGCM(frame, key)
    }

    /** Send a sealed frame over the call WebSocket, or the relay's HTTP path when it is down. */
    private suspend fun sendFrame(type: Byte, seq: Long, body: ByteArray) {
        val call = _currentCall.value ?: return
        try {
            // If sealing or either send throws, the error is logged and the frame is lost; nothing
            // is retried.
            val packet = sealFrame(type, seq, body) ?: return
            // When the WebSocket send returns false, the same sealed packet goes over HTTP
            // instead.
            if (!vpsClient.sendCallAudioViaWebSocket(call.callId, packet, call.peerPublicKey)) {
                vpsClient.sendCallAudio(call.callId, packet, call.peerPublicKey)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Media frame not sent: ${e.message}")
        }
    }

    /**
     * Eight big-endian bytes, read back with ByteBuffer's default order when the pong arrives.
     */
    private fun longBytes(value: Long) = ByteBuffer.allocate(8).putLong(value).array()

    // ============ Routing ============

    /** Route call audio to a Bluetooth headset (SCO) or back. */
    fun toggleBluetooth() {
        // Without an AudioManager the toggle does nothing and the state stays unchanged.
        val am = audioManager ?: return
        val on = !_isBluetoothOn.value
        // SCO is started before routing is switched on, and routing is switched off before SCO
        // stops.
        @Suppress("DEPRECATION")
        if (on) {
            am.startBluetoothSco()
            am.isBluetoothScoOn = true
        } else {
            am.isBluetoothScoOn = false
            am.stopBluetoothSco()
        }
        _isBluetoothOn.value = on
        Log.d(TAG, "🎧 Bluetooth: $on")
    }

    private fun watchNetwork() {
        // Already watching, so registering again would add a second callback.
        if (networkCallback != null) return
        val callback = NetworkMonitorCallback(this)
        try {
            (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so a failure leaves the field null and a
            // later startAudio tries again.
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "Cannot watch the network: ${e.message}")
        }
    }

    private fun watchProximity() {
        if (proximityListener != null) return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Devices without a proximity sensor skip this entirely.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        val listener = ProximitySensorListener(this)
        sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        proximityListener = listener
    }
}
