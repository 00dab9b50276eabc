/*
 * Gives a group call two-way audio. Nothing runs until start() saves the session key, opens the
 * microphone and the voice-call track, and launches a capture coroutine and a playback coroutine
 * in the given scope. Captured frames go through send, which encrypts them once and sends the same
 * packet to every other member. The call engine hands incoming packets to receive, which files
 * them into a per-sender Speaker. Playback drains one frame from each Speaker every 20 ms and
 * mixes them. stop() cancels both loops, releases the devices and clears the per-member state, so
 * start() can run again.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Log
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.audio.AacEldCodec
import com.jalvodor.messenger.service.audio.AudioJitterBuffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The sound of a joined group call, from the parts the one-to-one call uses: the microphone read
 * in 20 ms frames, AAC-ELD when the device has it (raw PCM otherwise), each frame sealed with the
 * session's AES-GCM key and sent to every other joined member as the relay's call-audio packets of
 * the session. What arrives (the relay poll hands it to the call engine as AUDIO_DATA) goes into a
 * jitter buffer per member, and the members' frames are mixed into one voice-call AudioTrack.
 *
 * A frame is its kind (PCM or AAC), an 8-byte sequence, the sender's key (after a 1-byte length)
 * and the audio: the relay's packets do not say whose they are, and each member's sequence and
 * buffer are its own.
 */
internal class GroupCallAudio(
    context: Context,
    private val vpsClient: VPSClient,
    private val cryptoManager: CryptoManager,
    private val scope: CoroutineScope,
    private val session: StateFlow<GroupCallSession?>,
    private val isMuted: StateFlow<Boolean>
) {
    companion object {
        private const val TAG = "GroupCallAudio"
        private const val SAMPLE_RATE = 48000
        private const val FRAME_PCM: Byte = 0x01
        private const val FRAME_AAC: Byte = 0x02
        /** 20 ms of 48 kHz mono 16-bit PCM, as the one-to-one call's capture reads. */
        private const val FRAME_BYTES = 960 * 2
        /**
         * Both loops are paced by this period, one frame per tick.
         */
        private const val FRAME_MS = 20L
    }

    /** One member's incoming stream: its jitter buffer and, once it sends AAC-ELD, its decoder. */
    private class Speaker(val buffer: AudioJitterBuffer = AudioJitterBuffer(), var codec: AacEldCodec? = null)

    /**
     * start and stop switch the audio mode and speakerphone here, and stop puts both back to
     * normal.
     */
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * The key is the sender string taken from each frame's header. receive adds entries on first
     * contact, playback reads them, and only stop removes them.
     */
    private val speakers = ConcurrentHashMap<String, Speaker>()
    private var audioRecord: AudioRecord? = null
    private var audioTrack: AudioTrack? = null
    private var encoder: AacEldCodec? = null
    private var captureJob: Job? = null
    private var playbackJob: Job? = null
    /**
     * The frame counter is reset by start and advanced only in send, so it does not advance while
     * muted or while no session is set.
     */
    private var sequence = 0L

    /**
     * This flag lets receive, called outside the two coroutines, see start's key and stop's null;
     * while the key is null, both send and receive drop everything.
     */
    @Volatile
    private var sessionKey: ByteArray? = null

    /** When a frame of each member (by key) last arrived and went to playback. */
    internal val lastHeard = ConcurrentHashMap<String, Long>()

    /** Open the microphone and the speaker for the session sealed with [key]. */
    fun start(key: ByteArray, speakerOn: Boolean) {
        // A second start while running is ignored entirely, so the key, speaker setting and
        // devices of the first start stay in place.
        if (captureJob != null) return
        sessionKey = key
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = speakerOn
        // The doubled minimum size is used for both the recorder and the track.
        val bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2
        audioRecord = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize
        ).apply { startRecording() }
        audioTrack = CallManager.voiceCallTrack(bufferSize).apply { play() }
        // If the codec fails to start, encoder stays null and every frame goes out as raw PCM.
        encoder = AacEldCodec().takeIf { it.start() }
        sequence = 0
        // Each loop receives its own coroutine scope so that it can check isActive.
        captureJob = scope.launch { capture(this) }
        playbackJob = scope.launch { playback(this) }
        Log.d(TAG, "Group call audio started (${if (encoder != null) "AAC-ELD" else "PCM"})")
    }

    fun stop() {
        // Calling stop when not started, or calling it twice, does nothing.
        if (captureJob == null) return
        captureJob?.cancel()
        playbackJob?.cancel()
        captureJob = null
        playbackJob = null
        sessionKey = null
        // The jobs are cancelled before the devices are released; a read that fails after release
        // is turned into -1 by capture's catch.
        audioRecord?.run { stop(); release() }
        audioRecord = null
        audioTrack?.run { stop(); release() }
        audioTrack = null
        encoder?.release()
        encoder = null
        // Each member's decoder is released before the map is cleared, so decoders from this
        // session do not carry into the next.
        speakers.values.forEach { it.codec?.release() }
        speakers.clear()
        lastHeard.clear()
        audioManager.mode = AudioManager.MODE_NORMAL
        audioManager.isSpeakerphoneOn = false
    }

    fun setSpeaker(on: Boolean) {
        audioManager.isSpeakerphoneOn = on
    }

    /**
     * Reads the microphone and sends each frame unless muted; a read that returns at once (no
     * real microphone) waits out the frame's 20 ms, so frames leave in real time.
     */
    private suspend fun capture(job: CoroutineScope) {
        val buffer = ByteArray(FRAME_BYTES)
        var due = System.currentTimeMillis()
        while (job.isActive) {
            // A missing recorder or a thrown read both count as -1, so the loop keeps its pace
            // instead of failing.
            val read = try { audioRecord?.read(buffer, 0, buffer.size) ?: -1 } catch (e: Exception) { -1 }
            val current = session.value
            // copyOf(read) trims a short read so that only the captured bytes are sent; while
            // muted, the microphone is still drained but nothing is sent.
            if (read > 0 && !isMuted.value && current != null) send(current, buffer.copyOf(read))
            // A frame's time on from the last, but never more than 100 ms behind the clock.
            due = maxOf(due + FRAME_MS, System.currentTimeMillis() - 100)
            // For example, with due=1000 and the clock at 1400, due becomes max(1020, 1300)=1300,
            // so there is no wait and the loop catches up by at most 100 ms of frames.
            val wait = due - System.currentTimeMillis()
            if (wait > 0) delay(wait)
        }
    }

    private suspend fun send(current: GroupCallSession, pcm: ByteArray) {
        val key = sessionKey ?: return
        // If encode returns null, that single frame falls back to PCM and is marked FRAME_PCM.
        val encoded = encoder?.encode(pcm)
        val sender = current.myPublicKey.toByteArray(Charsets.UTF_8)
        val body = encoded ?: pcm
        // The header is 10 bytes: kind (1), sequence (8) and sender length (1); a 44-byte key with
        // a 120-byte body makes a 174-byte frame.
        val frame = ByteBuffer.allocate(10 + sender.size + body.size).order(ByteOrder.BIG_ENDIAN)
            .put(if (encoded != null) FRAME_AAC else FRAME_PCM).putLong(sequence++)
            .put(sender.size.toByte()).put(sender).put(body).array()
        // Each frame is encrypted once, and the same ciphertext goes to every recipient.
        val packet = cryptoManager.encryptAESGCM(frame, key)
        // The initiator is in the call from its start; the others once their join arrived.
        for (member in (current.joinedParticipants + current.initiatorKey) - current.myPublicKey) {
            vpsClient.sendCallAudio(current.sessionId, packet, member)
        }
    }

    /** Open one relayed packet of the session and queue its audio under its sender, which it returns. */
    fun receive(packet: ByteArray): String? {
        // Before start and after stop, every packet is dropped and null is returned.
        val key = sessionKey ?: return null
        val frame = try {
            cryptoManager.decryptAESGCM(packet, key)
        } catch (e: Exception) {
            Log.w(TAG, "Dropping group call frame that does not open: ${e.message}")
            return null
        }
        // The frame must hold the 10-byte header plus the sender bytes its length byte claims; the
        // body may be empty.
        if (frame.size < 10 || frame.size < 10 + (frame[9].toInt() and 0xFF)) return null
        val header = ByteBuffer.wrap(frame).order(ByteOrder.BIG_ENDIAN)
        val kind = header.get()
        val seq = header.long
        // The length byte is read unsigned, which gives 0 to 255.
        val senderSize = header.get().toInt() and 0xFF
        val sender = String(frame, 10, senderSize, Charsets.UTF_8)
        val body = frame.copyOfRange(10 + senderSize, frame.size)
        // A sender's first frame creates its Speaker.
        val speaker = speakers.getOrPut(sender) { Speaker() }
        // The lock is the same one playback takes before getNextPacket, so a buffer is never read
        // and filled at once.
        synchronized(speaker) {
            val pcm = if (kind == FRAME_AAC) {
                // A decoder is created on the first AAC frame; if it fails to start, the next AAC
                // frame tries again.
                if (speaker.codec == null) speaker.codec = AacEldCodec().takeIf { it.start() }
                // An undecodable frame returns the sender without queuing anything and without
                // updating lastHeard.
                speaker.codec?.decode(body) ?: return sender
            } else body
            speaker.buffer.addPacket(seq, pcm)
        }
        // This timestamp is updated only for frames that actually reached a buffer.
        lastHeard[sender] = System.currentTimeMillis()
        return sender
    }

    /** Every 20 ms, the members' next frames mixed into one, or silence when none is ready. */
    private suspend fun playback(job: CoroutineScope) {
        val silence = ByteArray(FRAME_BYTES)
        var due = System.currentTimeMillis()
        while (job.isActive) {
            // Each speaker gives at most one frame per tick; speakers with nothing ready drop out
            // of the mix.
            val frames = speakers.values.mapNotNull { synchronized(it) { it.buffer.getNextPacket() } }
            val out = if (frames.isEmpty()) silence else mix(frames)
            try {
                audioTrack?.write(out, 0, out.size)
            } catch (e: Exception) {
                Log.w(TAG, "AudioTrack write failed: ${e.message}")
            }
            // This uses the same catch-up rule as capture, so playback drifts at most 100 ms
            // behind the clock.
            due = maxOf(due + FRAME_MS, System.currentTimeMillis() - 100)
            val wait = due - System.currentTimeMillis()
            if (wait > 0) delay(wait)
        }
    }

    /** Sum 16-bit little-endian PCM frames, clipped to the sample range. */
    private fun mix(frames: List<ByteArray>): ByteArray {
        // A lone frame is passed through unchanged, with no clipping pass.
        if (frames.size == 1) return frames[0]
        // The output is as long as the longest frame; shorter frames only add to their first
        // samples.
        val samples = IntArray(frames.maxOf { it.size } / 2)
        for (frame in frames) {
            val shorts = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            // An odd trailing byte is ignored, because the short view holds size/2 samples.
            for (i in 0 until shorts.limit()) samples[i] += shorts.get(i)
        }
        val out = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        // For example, 30000 + 10000 = 40000 is clipped to 32767.
        samples.forEach { out.putShort(it.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()) }
        return out.array()
    }
}
