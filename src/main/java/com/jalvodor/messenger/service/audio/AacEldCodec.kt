package com.jalvodor.messenger.service.audio

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * AAC-ELD codec via MediaCodec API.
 *
 * Uses AAC Enhanced Low Delay (ELD) profile at 48kHz.
 *
 * Profile: AACObjectELD (39)
 * Sample rate: 48000 Hz
 * Channels: 1 (mono)
 * Default bitrate: 64 kbps
 */
class AacEldCodec {

    /**
     * Both codecs are null until start succeeds and again after release; encode and decode return
     * null in either state.
     */
    private var encoder: MediaCodec? = null
    private var decoder: MediaCodec? = null

    private var isStarted = false
    private var csd0: ByteArray? = null
    private var bitRate: Int = DEFAULT_BIT_RATE

    // Per-direction locks so encode and decode can run concurrently
    private val encoderLock = Object()
    private val decoderLock = Object()

    /**
     * Create and start AAC-ELD encoder and decoder.
     * Must be called before encode/decode.
     */
    fun start(): Boolean {
        // Any failure while creating, configuring or starting the codecs is treated as "no AAC-ELD
        // on this device", and both codecs are released.
        try {
            // --- Encoder ---
            val encFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNELS).apply {
                // 39 is the AAC-ELD audio object type; the decoder must be given the same profile.
                setInteger(MediaFormat.KEY_AAC_PROFILE, 39) // AACObjectELD
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                // 96000 bytes = 48000 samples × 2 bytes, which is one second of mono 16-bit PCM.
                // Each call to encode must pass no more than this.
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 96000) // 1s of 16-bit mono PCM
            }

            encoder = MediaCodec.createEncoderByType(MIME_TYPE)
            encoder?.configure(encFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder?.start()

            // Get CSD-0 (AudioSpecificConfig) from the encoder output
            // This is needed for the decoder to understand the stream
            extractCsd()

            // --- Decoder ---
            val decFormat = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, CHANNELS).apply {
                setInteger(MediaFormat.KEY_AAC_PROFILE, 39) // AACObjectELD
                // If no CSD turned up in the polling window, the decoder is configured without
                // csd-0, and whether it can decode then depends on the device.
                csd0?.let {
                    setByteBuffer("csd-0", ByteBuffer.wrap(it))
                }
            }

            decoder = MediaCodec.createDecoderByType(MIME_TYPE)
            decoder?.configure(decFormat, null, null, 0)
            decoder?.start()

            isStarted = true
            Log.d(TAG, "AAC-ELD codec started (csd=${csd0?.size} bytes, bitrate=${bitRate}bps)")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "AAC-ELD not supported on this device: ${e.message}")
            release()
            return false
        }
    }

    /**
     * Feed one buffer of silence to the encoder and read CSD-0
     * from its codec-config output buffer.
     */
    private fun extractCsd() {
        val enc = encoder ?: return
        // 20 ms × 48000 Hz × 2 bytes = 1920 bytes.
        val silence = ByteArray(1920) // 20ms of silence at 48kHz 16-bit mono
        val inputIdx = enc.dequeueInputBuffer(10_000L)
        if (inputIdx >= 0) {
            val inputBuf = enc.getInputBuffer(inputIdx) ?: return
            inputBuf.clear()
            inputBuf.put(silence)
            enc.queueInputBuffer(inputIdx, 0, silence.size, 0, 0)
        }

        val bufferInfo = MediaCodec.BufferInfo()
        // Up to six polls of 10 ms each, so at most about 60 ms are spent waiting for the config
        // buffer. Any audio frames that come out are released and thrown away.
        repeat(6) {
            val outIdx = enc.dequeueOutputBuffer(bufferInfo, 10_000L)
            if (outIdx >= 0) {
                val outBuf = enc.getOutputBuffer(outIdx)
                if (outBuf != null && bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    // bufferInfo.offset is not applied, which assumes the config data starts at
                    // the buffer's position.
                    csd0 = ByteArray(bufferInfo.size).also { outBuf.get(it) }
                    Log.d(TAG, "Extracted CSD: ${csd0?.size} bytes")
                }
                enc.releaseOutputBuffer(outIdx, false)
                if (csd0 != null) return
            }
        }
    }

    /**
     * Encode PCM data to AAC-ELD frames.
     * Returns encoded bytes, each frame after its 2-byte length, or null on failure.
     * Thread-safe: encode and decode can run concurrently.
     */
    fun encode(pcmData: ByteArray): ByteArray? {
        val enc = encoder ?: return null
        // This check is made outside the lock, so a release on another thread can still race with
        // encode that is already running.
        if (!isStarted) return null

        return synchronized(encoderLock) {
            try {
                val inputIdx = enc.dequeueInputBuffer(TIMEOUT_US)
                if (inputIdx < 0) return@synchronized null

                val inputBuf = enc.getInputBuffer(inputIdx) ?: return@synchronized null
                inputBuf.clear()
                inputBuf.put(pcmData)
                // The presentation time is wall-clock microseconds, not a running sample count.
                enc.queueInputBuffer(inputIdx, 0, pcmData.size, System.nanoTime() / 1000, 0)

                // Collect all available output frames
                val outputStream = ByteArrayOutputStream()
                val bufferInfo = MediaCodec.BufferInfo()
                var attempts = 0
                // At most five waits (10 ms, then 5 ms each) for the first output, so one call can
                // block for roughly 30 ms or more. Input whose output has not appeared by then
                // comes back in a later call.
                while (attempts < 5) {
                    // First attempt waits 10ms, subsequent attempts wait 5ms
                    val timeout = if (attempts == 0) TIMEOUT_US else 5_000L
                    val outputIdx = enc.dequeueOutputBuffer(bufferInfo, timeout)
                    if (outputIdx >= 0) {
                        val outputBuf = enc.getOutputBuffer(outputIdx)
                        // Codec-config buffers are released without being counted as output, so
                        // they take up one of the attempts.
                        if (outputBuf == null || bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                            if (outputBuf != null && bufferInfo.size > 0) {
                                val frame = ByteArray(bufferInfo.size)
                                outputBuf.get(frame)
                                // Each access unit goes out after its 2-byte length, so decode can
                                // hand the codec one at a time.
                                outputStream.write(frame.size shr 8)
                                outputStream.write(frame.size)
                                outputStream.write(frame)
                            }
                            enc.releaseOutputBuffer(outputIdx, false)
                            // After getting one frame, drain remaining quickly
                            while (true) {
                                val moreIdx = enc.dequeueOutputBuffer(bufferInfo, 1_000L)
                                if (moreIdx < 0) break
                                val moreBuf = enc.getOutputBuffer(moreIdx)
                                if (moreBuf != null && bufferInfo.size > 0 && bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                                    val frame = ByteArray(bufferInfo.size)
                                    moreBuf.get(frame)
                                    outputStream.write(frame.size shr 8)
                                    outputStream.write(frame.size)
                                    outputStream.write(frame)
                                }
                                enc.releaseOutputBuffer(moreIdx, false)
                            }
                            break
                        } else {
                            enc.releaseOutputBuffer(outputIdx, false)
                        }
                    }
                    attempts++
                }

                // An empty result returns null, so "no output yet" looks the same as a failure.
                outputStream.toByteArray().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                Log.e(TAG, "Encode failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Decode AAC-ELD frames to PCM data.
     * Returns decoded PCM bytes, or null on failure.
     * Thread-safe: encode and decode can run concurrently.
     */
    fun decode(aacData: ByteArray): ByteArray? {
        val dec = decoder ?: return null
        if (!isStarted) return null

        return synchronized(decoderLock) {
            try {
                // Each access unit comes after its 2-byte length (see encode) and goes in alone.
                var offset = 0
                while (offset + 2 <= aacData.size) {
                    val size = ((aacData[offset].toInt() and 0xFF) shl 8) or (aacData[offset + 1].toInt() and 0xFF)
                    val inputIdx = dec.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIdx < 0) return@synchronized null

                    val inputBuf = dec.getInputBuffer(inputIdx) ?: return@synchronized null
                    inputBuf.clear()
                    inputBuf.put(aacData, offset + 2, size)
                    dec.queueInputBuffer(inputIdx, 0, size, System.nanoTime() / 1000, 0)
                    offset += 2 + size
                }

                // Collect all available output bytes
                val outputStream = ByteArrayOutputStream()
                val bufferInfo = MediaCodec.BufferInfo()
                var attempts = 0
                // Same polling scheme as encode. Here the first output buffer that arrives is
                // taken as data, so no config-flag check is made.
                while (attempts < 5) {
                    val timeout = if (attempts == 0) TIMEOUT_US else 5_000L
                    val outputIdx = dec.dequeueOutputBuffer(bufferInfo, timeout)
                    if (outputIdx >= 0) {
                        val outputBuf = dec.getOutputBuffer(outputIdx)
                        if (outputBuf != null && bufferInfo.size > 0) {
                            val pcm = ByteArray(bufferInfo.size)
                            outputBuf.get(pcm)
                            outputStream.write(pcm)
                        }
                        dec.releaseOutputBuffer(outputIdx, false)
                        // After getting one frame, drain remaining quickly
                        while (true) {
                            val moreIdx = dec.dequeueOutputBuffer(bufferInfo, 1_000L)
                            if (moreIdx < 0) break
                            val moreBuf = dec.getOutputBuffer(moreIdx)
                            if (moreBuf != null && bufferInfo.size > 0) {
                                val pcm = ByteArray(bufferInfo.size)
                                moreBuf.get(pcm)
                                outputStream.write(pcm)
                            }
                            dec.releaseOutputBuffer(moreIdx, false)
                        }
                        break
                    }
                    attempts++
                }

                // Decoder output is raw PCM that has been joined together across buffers, and its
                // length can differ from one call to the next.
                outputStream.toByteArray().takeIf { it.isNotEmpty() }
            } catch (e: Exception) {
                Log.e(TAG, "Decode failed: ${e.message}")
                null
            }
        }
    }

    /**
     * Change target bitrate.
     * Tries a dynamic change via setParameters; the stored rate is also
     * used the next time the codec is started.
     */
    fun setBitrate(newBitrate: Int) {
        // The new rate is stored even if the dynamic change fails, so the next start() uses it.
        val oldBitRate = bitRate
        bitRate = newBitrate

        // Try dynamic bitrate change via setParameters (works for some encoders)
        val enc = encoder
        if (enc != null) {
            try {
                val params = Bundle().apply {
                    // The key is the video one; per the key name, the encoder may simply ignore it
                    // for audio, and no exception is raised in that case.
                    putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate)
                }
                enc.setParameters(params)
                Log.d(TAG, "Dynamic bitrate change attempted: ${oldBitRate / 1000}kbps → ${newBitrate / 1000}kbps")
            } catch (e: Exception) {
                Log.d(TAG, "Dynamic bitrate change not supported (${oldBitRate / 1000}→${newBitrate / 1000}kbps): ${e.message}")
            }
        }
    }

    /**
     * Reset encoder and decoder state (flush buffers).
     */
    fun reset() {
        // Both codecs are configured synchronously, so they take input again right after flush();
        // start() would throw there. An exception partway through is only logged.
        try {
            encoder?.flush()
            decoder?.flush()
        } catch (e: Exception) {
            Log.e(TAG, "Reset failed: ${e.message}")
        }
    }

    /**
     * Release all codec resources.
     */
    fun release() {
        // Each codec is stopped and released in its own try block, so a failure in one does not
        // stop the other from being released.
        try {
            encoder?.stop()
            encoder?.release()
        } catch (_: Exception) {}
        try {
            decoder?.stop()
            decoder?.release()
        } catch (_: Exception) {}
        encoder = null
        decoder = null
        // csd0 and bitRate are kept, so a later start() reuses the chosen bitrate and then
        // extracts the CSD again.
        isStarted = false
    }

    /**
     * Example: with 64000 bps this returns "AAC-ELD (48kHz, 64kbps)"; the division by 1000 is
     * integer division and truncates.
     */
    fun getName(): String = "AAC-ELD (48kHz, ${bitRate / 1000}kbps)"

    companion object {
        private const val TAG = "AacEldCodec"
        private const val MIME_TYPE = MediaFormat.MIMETYPE_AUDIO_AAC  // "audio/mp4a-latm"
        const val SAMPLE_RATE = 48000
        private const val CHANNELS = 1
        private const val DEFAULT_BIT_RATE = 64000  // 64 kbps
        private const val TIMEOUT_US = 10_000L       // 10ms timeout
    }
}
