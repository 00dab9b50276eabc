/*
 * Sets up and runs one-to-one calls between peers identified by public keys: it signals, rings,
 * connects, streams audio and writes call history. Call requests and accepts go over the mesh link
 * when the peer is a connected mesh peer and through the VPS relay otherwise, while rejects and
 * ends always go through the relay. Incoming signals arrive through the relay's poll callback and
 * the mesh callback registered in initialize, and handleCallSignal sends them on to the request,
 * accept, reject, end and audio handlers. An outgoing call moves IDLE → CONNECTING → RINGING →
 * IN_CALL → ENDED → IDLE and an incoming one IDLE → RINGING → CONNECTING → IN_CALL; the audio and
 * duration loops run only while the state is IN_CALL. The caller makes a symmetric session key and
 * sends it inside the request, encrypted to the callee's public key, and both sides then AES-GCM
 * encrypt each audio chunk with that key.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.CallHistoryEntry
import com.jalvodor.messenger.data.model.CallStatus
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.MeshMessage
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.MessageType
import com.jalvodor.messenger.network.vps.CallSignal
import com.jalvodor.messenger.network.vps.CallSignalType
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * CallManager - Manages call lifecycle, signaling, and audio streaming.
 *
 * This singleton handles:
 * - Outgoing calls: initiate, ring, connect, end
 * - Incoming calls: detect, ring, accept, reject
 * - Audio streaming: AES-GCM encrypted audio over VPS
 * - Call state management: ringing, connecting, in-call, ended
 */
@Singleton
open class CallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    internal val vpsClient: VPSClient,
    private val meshManager: MeshNetworkManager,
    private val cryptoManager: CryptoManager,
    private val database: AppDatabase
) {
    /**
     * Capture and playback share one format: 48 kHz, mono, 16-bit PCM, which is 96,000 bytes of
     * audio per second.
     */
    companion object {
        private const val TAG = "CallManager"
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT
        /**
         * The minimum buffer size from AudioRecord is multiplied by this to get the buffer used
         * for the recorder, the track and each captured chunk.
         */
        private const val BUFFER_SIZE_FACTOR = 2

        /** The voice-call playback track, 48 kHz mono 16-bit PCM streamed (the group call's too). */
        internal fun voiceCallTrack(bufferSize: Int): AudioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AUDIO_FORMAT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    // Call state
    internal val _callState = MutableStateFlow<CallState>(CallState.IDLE)
    /**
     * Read-only view of the call state; only this class and others in the module, through the
     * internal mutable flow, change it.
     */
    val callState: StateFlow<CallState> = _callState.asStateFlow()

    // Current call info
    internal val _currentCall = MutableStateFlow<CurrentCall?>(null)
    /**
     * Null when no call exists; endCall clears it only after its background teardown, so it can
     * outlive the ENDED state briefly.
     */
    val currentCall: StateFlow<CurrentCall?> = _currentCall.asStateFlow()

    // Audio state
    internal val _isMuted = MutableStateFlow(false)
    /**
     * Muting only stops captured chunks from being sent; recording itself keeps running.
     */
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()

    internal val _isSpeakerOn = MutableStateFlow(false)
    val isSpeakerOn: StateFlow<Boolean> = _isSpeakerOn.asStateFlow()

    // Call duration
    internal val _callDuration = MutableStateFlow(0L)
    /**
     * Seconds counted while IN_CALL; saveCallHistory reads it before endCall resets it to 0.
     */
    val callDuration: StateFlow<Long> = _callDuration.asStateFlow()

    // Internal components
    internal var audioRecord: AudioRecord? = null
    /**
     * Recorder and track exist only between startAudio and stopAudio; playAudio writes nothing
     * while the track is null.
     */
    internal var audioTrack: AudioTrack? = null
    internal var audioManager: AudioManager? = null
    private var vibrator: Vibrator? = null
    private var ringtone: Ringtone? = null
    /**
     * Held so stopRingbackTone can release the generator that playRingbackTone created.
     */
    internal var ringbackToneGenerator: ToneGenerator? = null

    internal var audioJob: Job? = null
    /** Whether [startAudio] starts its plain capture loop; EnhancedCallManager runs its own instead. */
    internal open val plainCaptureLoop = true
    private var durationJob: Job? = null
    internal var ringbackJob: Job? = null
    /**
     * With a SupervisorJob, one failed child coroutine does not cancel the others; after cleanup
     * cancels it, nothing more launched here runs.
     */
    internal val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Session key for current call
    internal var sessionKey: ByteArray? = null

    // Own public key
    internal var myPublicKey: String = ""

    /**
     * Initialize the call manager with the user's public key.
     */
    open fun initialize(publicKey: String) {
        // Used as the sender key in every outgoing signal, so it stays empty until this runs.
        myPublicKey = publicKey
        audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // From API 31 the vibrator comes from VibratorManager; older versions use the deprecated
        // VIBRATOR_SERVICE lookup.
        vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vm.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        
        // Start polling for call signals from VPS
        vpsClient.startCallPolling { signal ->
            scope.launch {
                // Each relay signal is handled in its own coroutine on the IO scope, so the poller
                // is not blocked by decryption or database reads.
                handleCallSignal(signal)
            }
        }
        
        // Listen for Mesh messages for call signaling
        meshManager.addMessageCallback { message ->
            if (message.type == MessageType.CALL_SIGNAL) {
                // Only CALL_SIGNAL mesh messages are passed on; other message types are left to
                // other callbacks.
                scope.launch {
                    handleMeshCallSignal(message)
                }
            }
        }
        
        Log.d(TAG, "📞 CallManager initialized")
    }

    /**
     * Play ringtone for incoming call
     */
    private fun playRingtone() {
        Log.d(TAG, "🔔 Playing ringtone for incoming call...")
        try {
            // Uses the device's default ringtone; a failure here is logged and the call still
            // rings in state only.
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ringtone = RingtoneManager.getRingtone(context, ringtoneUri)
            ringtone?.play()
            
            // Vibrate pattern for ringing
            val pattern = longArrayOf(0, 500, 500, 500, 500, 500)
            // Timings alternate off and on starting with off: 0 ms wait, then 500 on, 500 off, 500
            // on, 500 off, 500 on; repeat index 0 loops the pattern until stopRingtone cancels the
            // vibrator.
            vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            
            Log.d(TAG, "🔔 Ringtone started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play ringtone: ${e.message}")
        }
    }

    /**
     * Stop ringtone
     */
    private fun stopRingtone() {
        Log.d(TAG, "🔔 Stopping ringtone")
        // Runs on accept, on every endCall and on a peer's accept, so it must tolerate having
        // nothing to stop.
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        // The incoming-call notification of a call push goes with the ringing.
        context.stopService(Intent(context, IncomingCallService::class.java))
    }

    /**
     * Play ringback tone (outgoing call waiting for answer)
     */
    internal open fun playRingbackTone() {
        Log.d(TAG, "📞 Playing ringback tone (waiting for answer)...")
        try {
            // Volume 100 on the voice-call stream, so the tone plays through the same path as call
            // audio.
            ringbackToneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100)
            ringbackJob = scope.launch {
                // A 1 s tone every 4 s; the loop stops by itself once the state leaves RINGING, as
                // well as when stopRingbackTone cancels the job.
                while (isActive && _callState.value == CallState.RINGING) {
                    ringbackToneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
                    delay(4000) // Classic ringback pattern
                }
            }
            Log.d(TAG, "📞 Ringback tone started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play ringback tone: ${e.message}")
        }
    }

    /**
     * Stop ringback tone
     */
    private fun stopRingbackTone() {
        Log.d(TAG, "📞 Stopping ringback tone")
        // The job is cancelled before the generator is released, so the loop does not start a tone
        // on a released generator.
        ringbackJob?.cancel()
        ringbackJob = null
        ringbackToneGenerator?.release()
        ringbackToneGenerator = null
    }

    /**
     * Play connection loss warning beep
     */
    internal fun playConnectionLossBeep() {
        Log.d(TAG, "⚠️ Playing connection loss beep")
        try {
            // Use ToneGenerator for the beep
            val toneGenerator = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
            // Beep lasts 200 ms; the generator is released 300 ms later so the tone is not cut
            // off.
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 200) // Short beep
            
            // Also vibrate briefly
            vibrator?.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
            
            // Release after beep finishes
            scope.launch {
                delay(300)
                toneGenerator.release()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to play connection loss beep: ${e.message}")
        }
    }

    /**
     * Start an outgoing call
     */
    open suspend fun startCall(recipientPublicKey: String, recipientName: String, isVideoCall: Boolean = false): Result<String> {
        // startCall fails while a previous call is still in ENDED, so a new call must wait for the
        // 2 s reset to IDLE.
        if (_callState.value != CallState.IDLE) {
            return Result.failure(Exception("Already in a call"))
        }

        try {
            val callId = UUID.randomUUID().toString()
            // The caller owns the session key; the callee takes it from the request, and both use
            // it for every audio chunk.
            sessionKey = cryptoManager.generateSymmetricKey()

            _currentCall.value = CurrentCall(
                callId = callId,
                peerPublicKey = recipientPublicKey,
                peerName = recipientName,
                peerProfilePicture = database.contactDao().getContactByPublicKey(recipientPublicKey)?.profilePicture,
                isOutgoing = true,
                isVideoCall = isVideoCall,
                startTime = System.currentTimeMillis()
            )
            // CONNECTING covers the time spent encrypting and sending the request; RINGING is set
            // only after the send returns.
            _callState.value = CallState.CONNECTING

            // Send call request to recipient
            val callRequestPayload = """
                {
                    "callId": "$callId",
                    "sessionKey": "${android.util.Base64.encodeToString(sessionKey, android.util.Base64.NO_WRAP)}",
                    "isVideo": $isVideoCall
                }
            """.trimIndent()

            // The request JSON, session key included, is encrypted to the recipient's public key;
            // Base64 NO_WRAP keeps the key on one line inside the JSON string.
            val encryptedPayload = cryptoManager.encryptMessage(callRequestPayload, recipientPublicKey)

            // If peer is connected via Mesh, use Mesh for signaling
            val meshPeer = meshManager.connectedPeers.value.find { it.publicKey == recipientPublicKey }
            // A mesh peer counts only if it is in the connected list now; otherwise, or if none
            // matches the key, the relay carries the request.
            if (meshPeer != null) {
                val meshSignal = MeshMessage(
                    id = callId,
                    type = MessageType.CALL_SIGNAL,
                    senderPublicKey = myPublicKey,
                    senderName = "",
                    payload = """{"signalType": "CALL_REQUEST", "data": "${android.util.Base64.encodeToString(encryptedPayload, android.util.Base64.NO_WRAP)}"}""",
                    timestamp = System.currentTimeMillis()
                )
                meshManager.sendMessageToPublicKey(recipientPublicKey, meshSignal)
                Log.d(TAG, "📞 Call request sent via Mesh")
            } else {
                // Otherwise use VPS
                val signal = CallSignal(
                    callId = callId,
                    senderPublicKey = myPublicKey,
                    type = CallSignalType.CALL_REQUEST,
                    payload = encryptedPayload,
                    timestamp = System.currentTimeMillis(),
                    privacyMode = callPrivacyMode(context)
                )
                vpsClient.sendCallSignal(recipientPublicKey, signal)
                Log.d(TAG, "📞 Call request sent via VPS")
            }

            // The ringback loop checks for RINGING, so this state must be set before
            // playRingbackTone starts it.
            _callState.value = CallState.RINGING
            playRingbackTone() // Play ringback so caller knows it's ringing
            // Telecom learns of the call through the app's self-managed phone account.
            OshiConnectionService.placeOutgoingCall(context, recipientPublicKey, recipientName, isVideoCall)
            
            // Set timeout for no answer (45 seconds)
            scope.launch {
                awaitAnswer()
            }

            // Returns at once with the call id; the answer, rejection or timeout arrives later
            // through the signal handlers.
            return Result.success(callId)
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to start call: ${e.message}")
            _callState.value = CallState.IDLE
            _currentCall.value = null
            return Result.failure(e)
        }
    }

    /**
     * Waits 45 seconds for the peer to answer an outgoing call.
     */
    internal open suspend fun awaitAnswer() {
        // If the peer accepted, rejected or the call ended within the 45 s, the state is no longer
        // RINGING and nothing happens.
        delay(45000)
        if (_callState.value == CallState.RINGING) {
            endCall(CallEndReason.NO_ANSWER)
        }
    }

    /**
     * Accept an incoming call
     */
    suspend fun acceptCall() {
        // With no current call, accepting does nothing; the ringtone stops before any signal is
        // sent.
        val call = _currentCall.value ?: return
        stopRingtone()

        try {
            _callState.value = CallState.CONNECTING

            // Create response with acceptance
            val acceptPayload = """{"callId": "${call.callId}", "accepted": true}""".toByteArray()
            // The accept payload carries only the call id and the accepted flag, encrypted to the
            // caller's public key.
            val encryptedPayload = cryptoManager.encryptMessage(acceptPayload.toString(Charsets.UTF_8), call.peerPublicKey)

            val signal = CallSignal(
                callId = call.callId,
                senderPublicKey = myPublicKey,
                type = CallSignalType.CALL_ACCEPT,
                payload = encryptedPayload,
                timestamp = System.currentTimeMillis(),
                privacyMode = callPrivacyMode(context)
            )
            
            // Send via Mesh if available
            val meshPeer = meshManager.connectedPeers.value.find { it.publicKey == call.peerPublicKey }
            // Mesh is tried first if the peer is connected, but a mesh failure is only logged
            // because the relay send below runs in any case.
            if (meshPeer != null) {
                try {
                    val meshSignal = MeshMessage(
                        id = call.callId,
                        type = MessageType.CALL_SIGNAL,
                        senderPublicKey = myPublicKey,
                        senderName = "",
                        payload = """{"signalType": "CALL_ACCEPT", "data": "${android.util.Base64.encodeToString(encryptedPayload, android.util.Base64.NO_WRAP)}"}""",
                        timestamp = System.currentTimeMillis()
                    )
                    meshManager.sendMessageToPublicKey(call.peerPublicKey, meshSignal)
                    Log.d(TAG, "📞 Accept sent via Mesh")
                } catch (e: Exception) {
                    Log.w(TAG, "Mesh accept failed: ${e.message}")
                }
            }
            
            // Also send via VPS with retry (for reliability)
            var vpsSuccess = false
            
                // Up to three relay attempts; after failures 1 and 2 it waits 200 ms and 400 ms,
                // and the loop stops at the first success.
                for (attempt in 1..3) {
                    if (vpsSuccess) break
                    try {
                        vpsClient.sendCallSignal(call.peerPublicKey, signal)
                        vpsSuccess = true
                        Log.d(TAG, "📞 Accept sent via VPS (attempt $attempt)")
                    } catch (e: Exception) {
                        Log.w(TAG, "VPS accept failed (attempt $attempt): ${e.message}")
                        if (attempt < 3) kotlinx.coroutines.delay(200L * attempt) // Backoff: 200ms, 400ms
                    }
                }
            
                if (!vpsSuccess) {
                    Log.e(TAG, "❌ All accept attempts failed")
                }
            
            // Fire-and-forget: Send accept signal 2 more times in background
            if (vpsSuccess) {
                // After a successful send the same accept goes out twice more, at about 1 s and
                // 2.5 s, in a separate scope that is not cancelled by cleanup.
                val signalCopy = signal
                val peerKey = call.peerPublicKey
                val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)
                scope.launch {
                    try {
                        kotlinx.coroutines.delay(1000)
                        vpsClient.sendCallSignal(peerKey, signalCopy)
                        Log.d(TAG, "☁️ Accept signal resent (2/3)")
                        kotlinx.coroutines.delay(1500)
                        vpsClient.sendCallSignal(peerKey, signalCopy)
                        Log.d(TAG, "☁️ Accept signal resent (3/3)")
                    } catch (e: Exception) {
                        Log.w(TAG, "Accept resend failed: ${e.message}")
                    }
                }
            }

            // The audio and duration loops started next run only while the state is IN_CALL, so
            // this state must be set before startAudio() and startDurationTimer().
            _callState.value = CallState.IN_CALL
            OshiConnectionService.currentConnection?.setCallActive()
            // The state is IN_CALL even when all relay sends failed; audio then starts regardless.
            startAudio()
            startDurationTimer()

            Log.d(TAG, "📞 Call accepted")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to accept call: ${e.message}")
            endCall(CallEndReason.ERROR)
        }
    }

    /**
     * Decline an incoming call
     */
    suspend fun declineCall() {
        // A decline sends CALL_REJECT with an empty payload, then endCall sends CALL_END with the
        // DECLINED reason as well.
        val call = _currentCall.value ?: return

        // The reject is sent only through the relay, even if the caller came over mesh.
        val signal = CallSignal(
            callId = call.callId,
            senderPublicKey = myPublicKey,
            type = CallSignalType.CALL_REJECT,
            payload = ByteArray(0),
            timestamp = System.currentTimeMillis(),
            privacyMode = callPrivacyMode(context)
        )
        try {
            vpsClient.sendCallSignal(call.peerPublicKey, signal)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send reject signal: ${e.message}")
        }

        // A failed reject send still ends the call locally and records it as declined.
        endCall(CallEndReason.DECLINED)
    }

    /**
     * End the current call
     */
    open fun endCall(reason: CallEndReason = CallEndReason.HUNG_UP) {
        // Without a current call there is nothing to end or record, so this returns before
        // touching the state.
        val call = _currentCall.value ?: return
        // A call ends once: the state turns ENDED here, so a second end (the peer's CALL_END that
        // follows its CALL_REJECT) finds it ending and the first reason stands.
        val state = _callState.value
        if (state == CallState.ENDED || !_callState.compareAndSet(state, CallState.ENDED)) return

        // Ringtone and ringback stop synchronously, before the background teardown.
        stopRingtone()
        stopRingbackTone()

        // Teardown runs in the background, so endCall returns before currentCall changes.
        scope.launch {
            // Send end signal
            val signal = CallSignal(
                callId = call.callId,
                senderPublicKey = myPublicKey,
                type = CallSignalType.CALL_END,
                payload = reason.name.toByteArray(),
                timestamp = System.currentTimeMillis(),
                privacyMode = callPrivacyMode(context)
            )
            try {
                // The end signal's payload is the reason's name as bytes, which handleCallEnded on
                // the peer compares with DECLINED.
                vpsClient.sendCallSignal(call.peerPublicKey, signal)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to send end signal: ${e.message}")
            }

            // Stop audio
            stopAudio()
            // Telecom's connection for the call ends with it.
            OshiConnectionService.currentConnection?.let {
                OshiConnectionService.currentConnection = null
                it.endCall()
            }

            // Save to call history
            saveCallHistory(call, reason)

            // History is saved first because saving reads _callDuration, which is reset just
            // below.
            _callState.value = CallState.ENDED
            _currentCall.value = null
            sessionKey = null
            // The duration loop would stop by itself on the ENDED state; cancelling it also drops
            // a pending one-second tick.
            durationJob?.cancel()
            _callDuration.value = 0

            // Reset to IDLE after a brief delay
            delay(2000)
            // For 2 s the state stays ENDED, so the UI can show the end; during that time
            // startCall fails and incoming requests are ignored.
            _callState.value = CallState.IDLE

            Log.d(TAG, "📞 Call ended: $reason")
        }
    }

    /**
     * Handle incoming call signal from VPS
     */
    internal open suspend fun handleCallSignal(signal: CallSignal) {
        Log.d(TAG, "📞 Received call signal: ${signal.type}")

        // Signal types without a branch are only logged.
        when (signal.type) {
            CallSignalType.CALL_REQUEST -> handleIncomingCall(signal)
            CallSignalType.CALL_ACCEPT -> handleCallAccepted(signal)
            CallSignalType.CALL_REJECT -> handleCallRejected(signal)
            CallSignalType.CALL_END -> handleCallEnded(signal)
            CallSignalType.AUDIO_DATA -> handleAudioData(signal)
            else -> Log.w(TAG, "Unhandled signal type: ${signal.type}")
        }
    }

    /**
     * Call signals received over Mesh carry the signal type and the Base64 payload of the relay's
     * signal, under the call's id; they are handled as the relay's signals are.
     */
    private suspend fun handleMeshCallSignal(message: MeshMessage) {
        val signal = try {
            val json = JSONObject(message.payload)
            // The mesh message id is the call id, since the sender puts the call id there when
            // building the message.
            CallSignal(
                callId = message.id,
                senderPublicKey = message.senderPublicKey,
                type = CallSignalType.valueOf(json.getString("signalType")),
                payload = Base64.decode(json.optString("data"), Base64.NO_WRAP),
                timestamp = message.timestamp
            )
        } catch (e: Exception) {
            // A payload that is not JSON, or a signalType that is not a CallSignalType name, lands
            // here and the signal is dropped.
            Log.w(TAG, "Unreadable mesh call signal: ${e.message}")
            return
        }
        handleCallSignal(signal)
    }

    /**
     * Handles a CALL_REQUEST: it decrypts the request, applies the contacts-only setting, stores
     * the session key and starts ringing.
     */
    private suspend fun handleIncomingCall(signal: CallSignal) {
        // Ignore new calls while busy
        if (_callState.value != CallState.IDLE) return

        try {
            // The payload is decrypted with the sender's public key; a failure is caught below, so
            // the call never rings.
            val decrypted = cryptoManager.decryptMessageToString(signal.payload, signal.senderPublicKey)
            val json = JSONObject(decrypted)
            val callId = json.getString("callId")
            val sessionKeyBase64 = json.getString("sessionKey")
            val isVideoCall = json.optBoolean("isVideo", false)

            // Get caller info
            val contact = database.contactDao().getContactByPublicKey(signal.senderPublicKey)
            // "Calls from contacts only" (Settings keeps it in oshi_settings): a stranger's call
            // does not ring; it is refused as a decline is.
            if (contact == null && context.getSharedPreferences("oshi_settings", Context.MODE_PRIVATE)
                    .getBoolean("callsFromContactsOnly", false)) {
                // The refusal returns before the session key or current call is set, so the local
                // state stays IDLE.
                Log.d(TAG, "📞 Call from a stranger refused (contacts only)")
                vpsClient.sendCallSignal(signal.senderPublicKey, CallSignal(
                    callId = callId,
                    senderPublicKey = myPublicKey,
                    type = CallSignalType.CALL_REJECT,
                    payload = ByteArray(0),
                    timestamp = System.currentTimeMillis()
                ))
                return
            }
            // The callee's session key is the one in the request, so both sides encrypt and
            // decrypt audio with the same key.
            sessionKey = android.util.Base64.decode(sessionKeyBase64, android.util.Base64.NO_WRAP)
            // Without a contact, the name is the first 8 characters of the key plus "...", so a
            // key starting "ABCDEFGHIJ" shows as "ABCDEFGH...".
            val callerName = contact?.alias ?: signal.senderPublicKey.take(8) + "..."

            _currentCall.value = CurrentCall(
                callId = callId,
                peerPublicKey = signal.senderPublicKey,
                peerName = callerName,
                peerProfilePicture = contact?.profilePicture,
                isOutgoing = false,
                isVideoCall = isVideoCall,
                startTime = System.currentTimeMillis()
            )
            // RINGING lets acceptCall, declineCall and the peer's CALL_END act on this call.
            _callState.value = CallState.RINGING
            playRingtone()
            OshiConnectionService.addIncomingCall(context, signal.senderPublicKey, callerName, callId, isVideoCall)

            Log.d(TAG, "📞 Incoming call from: $callerName")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to handle incoming call: ${e.message}")
        }
    }

    /**
     * Both the call id and the sender must match the current call, so a signal from another call
     * or another sender cannot accept or end this one.
     */
    private fun isCurrentCallSignal(signal: CallSignal): Boolean {
        val call = _currentCall.value ?: return false
        return signal.callId == call.callId && signal.senderPublicKey == call.peerPublicKey
    }

    private suspend fun handleCallAccepted(signal: CallSignal) {
        // An accept counts only while ringing; a duplicate accept, such as the callee's resends,
        // finds IN_CALL and is ignored.
        if (_callState.value != CallState.RINGING) return
        if (!isCurrentCallSignal(signal)) return

        stopRingtone()
        stopRingbackTone()
        // IN_CALL must be set before startAudio and startDurationTimer, because their loops run
        // only in that state.
        _callState.value = CallState.IN_CALL
        OshiConnectionService.currentConnection?.setCallActive()
        startAudio()
        startDurationTimer()

        Log.d(TAG, "📞 Call accepted by peer")
    }

    /**
     * Rejected and ended signals both go through endCall, whose one-time state change keeps only
     * the first reason.
     */
    private fun handleCallRejected(signal: CallSignal) {
        if (!isCurrentCallSignal(signal)) return
        endCall(CallEndReason.DECLINED)
    }

    private fun handleCallEnded(signal: CallSignal) {
        if (!isCurrentCallSignal(signal)) return
        // The end signal carries the peer's reason: a decline stays a decline, whichever of its
        // CALL_REJECT and CALL_END is handled first.
        endCall(if (String(signal.payload) == CallEndReason.DECLINED.name) CallEndReason.DECLINED else CallEndReason.PEER_ENDED)
    }

    /**
     * Audio chunks are checked only for a session key, not for the current call id; without a key
     * they are dropped.
     */
    internal open fun handleAudioData(signal: CallSignal) {
        if (sessionKey == null) return

        try {
            // Decrypt the audio data
            val decryptedAudio = cryptoManager.decryptAESGCM(signal.payload, sessionKey!!)
            // Each decrypted chunk is written to the track as it arrives, with no jitter
            // buffering.
            playAudio(decryptedAudio)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to decrypt audio: ${e.message}")
        }
    }

    /**
     * Sets up the communication audio mode and focus, creates the recorder and track with the same
     * buffer size, and starts the capture loop when plainCaptureLoop allows.
     */
    internal open fun startAudio() {
        // Configure audio
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        // The call starts on the earpiece; toggleSpeaker changes this later.
        audioManager?.isSpeakerphoneOn = false

        // Transient gain focus with voice-communication attributes asks other apps to pause or
        // duck for the length of the call.
        val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .build()
        audioManager?.requestAudioFocus(focusRequest)

        // The buffer is twice the minimum: if the minimum were 3,840 bytes, the buffer would be
        // 7,680 bytes, 80 ms of 48 kHz mono 16-bit audio.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL_CONFIG, AUDIO_FORMAT) * BUFFER_SIZE_FACTOR

        // Initialize recorder
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            CHANNEL_CONFIG,
            AUDIO_FORMAT,
            bufferSize
        )

        // Initialize player
        audioTrack = voiceCallTrack(bufferSize)

        // Start recording and playback
        audioRecord?.startRecording()
        // Recording and playback both start before the send loop, so audio can be played as soon
        // as the peer's chunks arrive.
        audioTrack?.play()

        // Start audio transmission job
        if (plainCaptureLoop) audioJob = scope.launch {
            // One buffer is reused for every read; copyOf hands sendAudio only the bytes read, as
            // its own array.
            val buffer = ByteArray(bufferSize)
            while (isActive && _callState.value == CallState.IN_CALL) {
                val bytesRead = audioRecord?.read(buffer, 0, buffer.size) ?: 0
                // Muted or empty reads are skipped, but the loop keeps reading so the recorder
                // does not back up.
                if (bytesRead > 0 && !_isMuted.value) {
                    // Encrypt and send
                    sendAudio(buffer.copyOf(bytesRead))
                }
                // A 20 ms pause after each read and send.
                delay(20) // ~50 FPS
            }
        }

        Log.d(TAG, "🔊 Audio started")
    }

    /**
     * Called by endCall and cleanup; each step checks for null, so it is harmless when audio never
     * started.
     */
    internal open fun stopAudio() {
        audioJob?.cancel()

        // The capture job is cancelled before the recorder is stopped and released.
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null

        audioTrack?.stop()
        audioTrack?.release()
        audioTrack = null

        // Audio mode and speaker go back to normal, but _isSpeakerOn keeps its last value.
        audioManager?.mode = AudioManager.MODE_NORMAL
        audioManager?.isSpeakerphoneOn = false

        Log.d(TAG, "🔇 Audio stopped")
    }

    /**
     * Each chunk is encrypted with the session key and sent through the relay under the call id;
     * it is dropped when there is no call or key.
     */
    internal open suspend fun sendAudio(audioData: ByteArray) {
        val call = _currentCall.value ?: return
        if (sessionKey == null) return

        try {
            // Send errors are swallowed, so one lost chunk does not stop the capture loop.
            val encrypted = cryptoManager.encryptAESGCM(audioData, sessionKey!!)
            vpsClient.sendCallAudio(call.callId, encrypted)
        } catch (e: Exception) {
            // Send errors are ignored
        }
    }

    /**
     * Writes to the current track; with no track the chunk is discarded.
     */
    private fun playAudio(audioData: ByteArray) {
        audioTrack?.write(audioData, 0, audioData.size)
    }

    /**
     * Only the flow changes here; the capture loop reads it before sending each chunk.
     */
    fun toggleMute() {
        _isMuted.value = !_isMuted.value
        Log.d(TAG, "🎤 Mute: ${_isMuted.value}")
    }

    /**
     * The flow is flipped first and the speakerphone then set to match it.
     */
    fun toggleSpeaker() {
        _isSpeakerOn.value = !_isSpeakerOn.value
        audioManager?.isSpeakerphoneOn = _isSpeakerOn.value
        Log.d(TAG, "🔊 Speaker: ${_isSpeakerOn.value}")
    }

    /**
     * Adds one second per second while IN_CALL; the loop ends on the first check after the state
     * changes.
     */
    internal open fun startDurationTimer() {
        durationJob = scope.launch {
            while (isActive && _callState.value == CallState.IN_CALL) {
                delay(1000)
                _callDuration.value += 1
            }
        }
    }

    /**
     * Builds a history entry from the call and the counted seconds, mapping the end reason to a
     * stored status.
     */
    private suspend fun saveCallHistory(call: CurrentCall, reason: CallEndReason) {
        val historyEntry = CallHistoryEntry(
            callId = call.callId,
            peerPublicKey = call.peerPublicKey,
            peerName = call.peerName,
            isOutgoing = call.isOutgoing,
            isVideoCall = call.isVideoCall,
            startTime = call.startTime,
            endTime = System.currentTimeMillis(),
            duration = _callDuration.value,
            status = when (reason) {
                CallEndReason.HUNG_UP -> CallStatus.COMPLETED
                CallEndReason.DECLINED -> CallStatus.DECLINED
                CallEndReason.NO_ANSWER -> CallStatus.NO_ANSWER
                CallEndReason.PEER_ENDED -> CallStatus.COMPLETED
                CallEndReason.MISSED -> CallStatus.MISSED
                CallEndReason.ERROR -> CallStatus.FAILED
                CallEndReason.CONNECTION_LOST -> CallStatus.FAILED
                CallEndReason.ANSWERED_ELSEWHERE -> CallStatus.COMPLETED
            }
        )
        // Runs inside endCall's teardown, after audio has stopped and before the current call is
        // cleared.
        database.callHistoryDao().insert(historyEntry)
    }

    /**
     * After this the scope is cancelled, so later launches such as endCall's teardown, signal
     * handling or timers never run.
     */
    fun cleanup() {
        stopAudio()
        scope.cancel()
    }
}
