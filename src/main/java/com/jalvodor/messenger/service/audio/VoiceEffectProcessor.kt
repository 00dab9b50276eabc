/*
 * Applies voice effects to 16-bit PCM, either one frame at a time for calls or over a whole
 * recorded file. process unpacks little-endian bytes into shorts, sends them to one of the
 * process* effect methods and packs the result back. Only echo, reverb, robot, deep and anonymous
 * use the instance fields, so one instance keeps their tails and phases from frame to frame until
 * reset clears them. applyEffect writes the recording to fixed file names, has decodeToPcm extract
 * PCM and its format, calls reset, and feeds the frames through process. It then passes the joined
 * result to encodeToMp4 and reads the new file back.
 */
package com.jalvodor.messenger.service.audio

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlin.random.Random

/**
 * Real-time voice effect processor for call audio.
 * Works on raw 16-bit little-endian PCM at 48kHz.
 *
 * Stateful effects (echo, reverb, robot, deep, anonymous) keep ring buffers,
 * phases and residual positions across frame boundaries for continuity.
 *
 * Recorded voice messages (AAC in an MPEG-4 file) go through [applyEffect], which decodes them,
 * runs the same effects over 20 ms frames and encodes the result again; the context gives the
 * cache directory for the files the extractor and muxer work on.
 */
class VoiceEffectProcessor(private val context: Context) {

    /**
     * process picks the effect with an exhaustive when over these entries, so a new entry also
     * needs a branch there; next() walks them in declaration order.
     */
    enum class VoiceEffect(val displayName: String) {
        NORMAL("Normal"),
        ROBOT("Robot"),
        ALIEN("Alien"),
        DEEP("Deep"),
        CHIPMUNK("Chipmunk"),
        ECHO("Echo"),
        REVERB("Reverb"),
        ANONYMOUS("Anonymous");

        /**
         * ECHO (ordinal 5) gives REVERB (6); with 8 entries, ANONYMOUS (7) gives (7 + 1) % 8 = 0.
         */
        fun next(): VoiceEffect {
            val values = entries
            // Wraps around, so ANONYMOUS cycles back to NORMAL.
            return values[(ordinal + 1) % values.size]
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        /**
         * 960 = 48000 × 0.02, one 20 ms frame of single-channel samples; applyEffect slices by
         * this count times 2 bytes.
         */
        private const val SAMPLES_PER_20MS = 960

        // Echo: 300ms delay
        private const val ECHO_DELAY_SAMPLES = 14400
        /**
         * Each pass through the ring halves the signal: an impulse of 1000 returns as 500 after
         * 300 ms (14400 / 48000 s), then 250, then 125.
         */
        private const val ECHO_FEEDBACK = 0.5f

        // Reverb: 4 parallel feedback comb filters
        private val REVERB_DELAYS = intArrayOf(1409, 1847, 2311, 2791)
        /**
         * Gain c belongs to delay c; at 48 kHz the delays are about 29, 38, 48 and 58 ms.
         */
        private val REVERB_GAINS = floatArrayOf(0.55f, 0.45f, 0.35f, 0.25f)

        // Robot: modulation frequency
        private const val ROBOT_FREQ = 150.0

        // Re-encoding of recorded messages, at the recorder's own bit rate
        private const val AAC_MIME = MediaFormat.MIMETYPE_AUDIO_AAC
        private const val AAC_BIT_RATE = 128000
        /**
         * Each dequeue waits at most 10 ms; a timeout returns a negative index other than
         * INFO_OUTPUT_FORMAT_CHANGED, which both codec loops skip before going round again.
         */
        private const val CODEC_TIMEOUT_US = 10_000L
        /**
         * The names are fixed inside the cache directory, so every applyEffect call reuses the
         * same two paths, and its finally block deletes both.
         */
        private const val WORK_DIR = "voice_effects"
        private const val INPUT_FILE = "input.m4a"
        private const val OUTPUT_FILE = "output.m4a"
    }

    // --- State ---
    private val echoBuffer = FloatArray(ECHO_DELAY_SAMPLES)
    /**
     * The same index is first read as the sample from 14400 samples ago and then overwritten with
     * the new mix, so reading and writing share one position.
     */
    private var echoWritePos = 0

    /**
     * Each comb's ring is exactly as long as its delay, so the value read at a position was
     * written that many samples earlier.
     */
    private val reverbBuffers = Array(REVERB_DELAYS.size) { FloatArray(REVERB_DELAYS[it]) }
    private val reverbWritePositions = IntArray(REVERB_DELAYS.size)

    private var robotPhase = 0.0

    private var deepResidualIndex = 0.0
    private var anonymousResidualIndex = 0.0

    /**
     * Process a frame of raw 16-bit little-endian PCM audio.
     * Returns a new ByteArray with the effect applied, or the input itself for NORMAL.
     */
    fun process(pcmData: ByteArray, effect: VoiceEffect): ByteArray {
        // For NORMAL the caller's own array is returned, so changes to the result also change the
        // input.
        if (effect == VoiceEffect.NORMAL) return pcmData

        // An odd trailing byte is dropped, so the output can be one byte shorter than the input.
        val numSamples = pcmData.size / 2
        val samples = ShortArray(numSamples)
        // getShort takes the low byte first: the bytes 0x34, 0x12 give 0x1234 = 4660.
        ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN).let { buf ->
            for (i in 0 until numSamples) {
                samples[i] = buf.getShort()
            }
        }

        // Every effect returns as many samples as it got, so the output is always 2 × numSamples
        // bytes.
        val processed = when (effect) {
            VoiceEffect.NORMAL -> samples
            VoiceEffect.ROBOT -> processRobot(samples)
            VoiceEffect.ALIEN -> processAlien(samples)
            VoiceEffect.DEEP -> processDeep(samples)
            VoiceEffect.CHIPMUNK -> processChipmunk(samples)
            VoiceEffect.ECHO -> processEcho(samples)
            VoiceEffect.REVERB -> processReverb(samples)
            VoiceEffect.ANONYMOUS -> processAnonymous(samples)
        }

        val output = ByteArray(processed.size * 2)
        ByteBuffer.wrap(output).order(ByteOrder.LITTLE_ENDIAN).let { buf ->
            for (s in processed) {
                buf.putShort(s)
            }
        }
        return output
    }

    /**
     * Apply [effect] to a recorded voice message (AAC in an MPEG-4 file, as the recorder writes
     * it) and return the new file's bytes. NORMAL returns [audioData] itself.
     *
     * The effect state is cleared first, so no echo tail or phase carries over from the last
     * message; the decoded PCM is processed in 20 ms frames, as in a call.
     */
    fun applyEffect(audioData: ByteArray, effect: VoiceEffect): ByteArray {
        if (effect == VoiceEffect.NORMAL) return audioData

        // mkdirs does nothing when the directory already exists; if it cannot be created,
        // writeBytes below fails with an IOException.
        val workDir = File(context.cacheDir, WORK_DIR).apply { mkdirs() }
        val inputFile = File(workDir, INPUT_FILE)
        val outputFile = File(workDir, OUTPUT_FILE)
        try {
            // The extractor is given a file path, so the bytes are written to disk first.
            inputFile.writeBytes(audioData)
            val decoded = decodeToPcm(inputFile)

            reset()
            // 1920 bytes per frame: a 10,000-byte decode gives five full frames and a last one of
            // 400 bytes (200 samples), which the effects process at that shorter length.
            val frameBytes = SAMPLES_PER_20MS * 2
            val processed = ByteArrayOutputStream(decoded.pcm.size)
            var offset = 0
            while (offset < decoded.pcm.size) {
                val end = minOf(offset + frameBytes, decoded.pcm.size)
                processed.write(process(decoded.pcm.copyOfRange(offset, end), effect))
                offset = end
            }

            // The encoder takes the rate and channel count the decoder reported, so the new file
            // has the same format as the decoded audio.
            encodeToMp4(processed.toByteArray(), decoded.sampleRate, decoded.channelCount, outputFile)
            // The file is read before the finally block deletes it.
            return outputFile.readBytes()
        } finally {
            // Deletion also runs when decoding or encoding throws; the exception still reaches the
            // caller.
            inputFile.delete()
            outputFile.delete()
        }
    }

    /** 16-bit PCM decoded from a recording, with the format it came out in. */
    private class DecodedAudio(val pcm: ByteArray, val sampleRate: Int, val channelCount: Int)

    /**
     * Feeds the first audio track through a decoder for its MIME type and collects every output
     * buffer until the end-of-stream flag; the format returned is the one the decoder last
     * reported.
     */
    private fun decodeToPcm(file: File): DecodedAudio {
        val extractor = MediaExtractor()
        var decoder: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Tracks whose MIME does not start with audio/, such as video or metadata, are
            // skipped; only the first match is used.
            val track = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IOException("No audio track in recording")
            val format = extractor.getTrackFormat(track)
            extractor.selectTrack(track)
            // These container values are a first guess; an INFO_OUTPUT_FORMAT_CHANGED below
            // replaces them with what the decoder actually emits.
            var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            // The !! cannot fail, because the track was chosen for having an audio MIME.
            val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            // Stored before configure, so the finally block also releases the codec if configure
            // or start throws.
            decoder = codec
            codec.configure(format, null, null, 0)
            codec.start()

            val pcm = ByteArrayOutputStream()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                // Input and output are polled in the same pass, so the decoder keeps getting input
                // while its output is drained.
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inIndex >= 0) {
                        val size = extractor.readSampleData(codec.getInputBuffer(inIndex)!!, 0)
                        // A negative size means the extractor has no samples left; an empty buffer
                        // flagged END_OF_STREAM lets the decoder flush and mark its last output.
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    sampleRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    channelCount = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIndex >= 0) {
                    // The final end-of-stream buffer can have size 0; the copy is then empty and
                    // the loop still ends.
                    val chunk = ByteArray(info.size)
                    // Moving to info.offset first makes the copy start where the decoded data
                    // starts.
                    codec.getOutputBuffer(outIndex)!!.apply { position(info.offset) }.get(chunk)
                    pcm.write(chunk)
                    codec.releaseOutputBuffer(outIndex, false)
                    // Only the output side ends the loop, so buffers still in the decoder after
                    // input ends are drained first.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return DecodedAudio(pcm.toByteArray(), sampleRate, channelCount)
        } finally {
            // decoder is still null if creating it threw, so only what was made gets released.
            decoder?.release()
            extractor.release()
        }
    }

    /**
     * Encodes PCM into AAC-LC, stamps each input buffer from its byte offset, and writes the
     * encoded samples into an MPEG-4 track that is added when the encoder first reports its output
     * format.
     */
    private fun encodeToMp4(pcm: ByteArray, sampleRate: Int, channelCount: Int, outputFile: File) {
        val format = MediaFormat.createAudioFormat(AAC_MIME, sampleRate, channelCount).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE)
        }
        // Created outside the try, so a failed creation leaves nothing to release; the try covers
        // configure, start and the muxer.
        val encoder = MediaCodec.createEncoderByType(AAC_MIME)
        var muxer: MediaMuxer? = null
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            encoder.start()
            val mp4 = MediaMuxer(outputFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            muxer = mp4

            // Input timestamps follow from the byte position: 2 bytes per sample and channel
            val bytesPerSecond = sampleRate * channelCount * 2L
            val info = MediaCodec.BufferInfo()
            var track = -1
            var offset = 0
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val inIndex = encoder.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inIndex >= 0) {
                        val buffer = encoder.getInputBuffer(inIndex)!!
                        buffer.clear()
                        // Fills as much of the input buffer as remains; for an empty pcm the first
                        // buffer has size 0 and carries END_OF_STREAM at once.
                        val size = minOf(buffer.remaining(), pcm.size - offset)
                        buffer.put(pcm, offset, size)
                        // For 48 kHz mono, bytesPerSecond is 96000, so offset 9600 gives 9600 ×
                        // 1,000,000 / 96000 = 100,000 µs (100 ms).
                        val timeUs = offset * 1_000_000L / bytesPerSecond
                        offset += size
                        inputDone = offset >= pcm.size
                        val flags = if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0
                        encoder.queueInputBuffer(inIndex, 0, size, timeUs, flags)
                    }
                }
                val outIndex = encoder.dequeueOutputBuffer(info, CODEC_TIMEOUT_US)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer needs its track added and started before writeSampleData, and
                    // track is -1 until this branch runs.
                    track = mp4.addTrack(encoder.outputFormat)
                    mp4.start()
                } else if (outIndex >= 0) {
                    // The codec config (csd) travels in the track format, not as a sample
                    if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        val buffer = encoder.getOutputBuffer(outIndex)!!
                        // Position and limit frame exactly info.size bytes from info.offset, which
                        // is what the muxer writes.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        mp4.writeSampleData(track, buffer, info)
                    }
                    // Every output buffer is released, written or not, so the encoder can reuse
                    // it.
                    encoder.releaseOutputBuffer(outIndex, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            // Runs only after the end-of-stream buffer, so the file is complete before applyEffect
            // reads it back.
            mp4.stop()
        } finally {
            // muxer is null if its constructor threw, so only what was opened is released.
            muxer?.release()
            encoder.release()
        }
    }

    /**
     * Clears all echo and reverb tails and the phase and residual state, so the next call starts
     * from silence.
     */
    fun reset() {
        echoBuffer.fill(0f)
        echoWritePos = 0
        for (i in reverbBuffers.indices) {
            reverbBuffers[i].fill(0f)
            reverbWritePositions[i] = 0
        }
        robotPhase = 0.0
        deepResidualIndex = 0.0
        anonymousResidualIndex = 0.0
    }

    // ───────────────────── Effect implementations ─────────────────────

    /**
     * Robot: bitcrush (quantize down to a multiple of 4096) + amplitude modulation with 150Hz sine.
     */
    private fun processRobot(samples: ShortArray): ShortArray {
        val output = ShortArray(samples.size)
        val crushLevel = 4096  // quantization step
        // 2π × 150 / 48000 ≈ 0.0196 rad per sample, one full sine cycle every 48000 / 150 = 320
        // samples.
        val phaseIncrement = 2.0 * Math.PI * ROBOT_FREQ / SAMPLE_RATE

        for (i in samples.indices) {
            // Adding 32768 makes the value non-negative before the integer division, so every step
            // floors toward −32768: 1000 gives 0, −1000 gives −4096, 32767 gives 28672.
            val s = samples[i].toInt()
            // Bitcrush: quantize down to a multiple of crushLevel
            val crushed = ((s + 32768) / crushLevel) * crushLevel - 32768
            // Amplitude modulation
            val modulated = (crushed * sin(robotPhase)).toInt()
            robotPhase += phaseIncrement
            // Wraps the phase to stay within one cycle so the sine stays precise over long calls.
            // The phase persists across frames, so the tone is continuous between them.
            if (robotPhase > 2.0 * Math.PI) robotPhase -= 2.0 * Math.PI
            output[i] = modulated.coerceIn(-32768, 32767).toShort()
        }
        return output
    }

    /**
     * Alien: pitch up by skipping one extra input sample after every third output sample.
     */
    private fun processAlien(samples: ShortArray): ShortArray {
        val output = ShortArray(samples.size)
        var srcIdx = 0
        for (i in output.indices) {
            if (srcIdx < samples.size) {
                // Input indices read are 0, 1, 2, 4, 5, 6, 8, …; in a 960-sample frame the input
                // is used up at output 720, which reads index 0 again.
                output[i] = samples[srcIdx]
                // Advance 4 input samples per 3 output samples, wrapping to the frame start once
                // the input runs out so the whole frame is filled
                srcIdx = (srcIdx + if (i % 3 == 2) 2 else 1) % samples.size
            }
        }
        return output
    }

    /**
     * Deep: pitch down -25% via time-stretch + resample, with interpolation.
     */
    private fun processDeep(samples: ShortArray): ShortArray {
        // Reading 0.75 input samples per output sample lowers the pitch by that factor.
        val speed = 0.75
        val outputLen = samples.size
        val output = ShortArray(outputLen)
        var srcIdx = deepResidualIndex

        for (i in 0 until outputLen) {
            val intIdx = srcIdx.toInt()
            // At srcIdx 2.25, intIdx is 2 and frac 0.25, so the output is 0.75 × samples[2] + 0.25
            // × samples[3].
            val frac = (srcIdx - intIdx).toFloat()
            if (intIdx + 1 < samples.size) {
                val interpolated = samples[intIdx] * (1f - frac) + samples[intIdx + 1] * frac
                output[i] = interpolated.toInt().coerceIn(-32768, 32767).toShort()
            } else if (intIdx < samples.size) {
                output[i] = samples[intIdx]
            }
            srcIdx += speed
        }
        // Carries the read position past this frame into the next one. At speed 0.75 a 960-sample
        // frame starts at 0 and ends at 720, so this is negative and clamps to 0. Each frame
        // therefore restarts at its own first sample and only its first three quarters are heard.
        deepResidualIndex = srcIdx - samples.size
        if (deepResidualIndex < 0) deepResidualIndex = 0.0
        return output
    }

    /**
     * Chipmunk: pitch up one octave via reading every 2nd sample.
     */
    private fun processChipmunk(samples: ShortArray): ShortArray {
        // For an empty frame the loop does not run, so the bound of −1 is never used as an index.
        val outputLen = samples.size
        val output = ShortArray(outputLen)
        for (i in 0 until outputLen) {
            // Inputs run out at the midpoint, so the second half of the frame repeats the last
            // sample. For 960 samples, outputs 480 to 959 all read index 959.
            val srcIdx = (i * 2).coerceAtMost(samples.size - 1) // read every 2nd sample
            output[i] = samples[srcIdx]
        }
        return output
    }

    /**
     * Echo: 300ms delay with 50% feedback. Uses ring buffer for continuity.
     */
    private fun processEcho(samples: ShortArray): ShortArray {
        val output = ShortArray(samples.size)
        for (i in samples.indices) {
            // The slot about to be overwritten holds the mix from exactly 14400 samples ago, one
            // full trip around the ring.
            val delayed = echoBuffer[echoWritePos]
            val mixed = samples[i] + ECHO_FEEDBACK * delayed
            // mixed is a Float; toInt cuts toward zero before the clamp.
            val clamped = mixed.toInt().coerceIn(-32768, 32767)
            output[i] = clamped.toShort()
            // Write the unclipped mix back to the echo buffer (feedback)
            echoBuffer[echoWritePos] = mixed
            echoWritePos = (echoWritePos + 1) % ECHO_DELAY_SAMPLES
        }
        return output
    }

    /**
     * Reverb: 4 parallel comb filters with different delays.
     */
    private fun processReverb(samples: ShortArray): ShortArray {
        val output = ShortArray(samples.size)
        for (i in samples.indices) {
            // All four combs are read for each sample; their positions advance together but wrap
            // at different lengths, so echoes land 1409, 1847, 2311 and 2791 samples later.
            var reverbSum = 0f
            for (c in REVERB_DELAYS.indices) {
                val buf = reverbBuffers[c]
                val writePos = reverbWritePositions[c]
                val delayed = buf[writePos]
                reverbSum += REVERB_GAINS[c] * delayed
                // Each comb feeds back half its gain, for example 0.55 × 0.5 = 0.275, which is
                // below 1 so the tails decay.
                buf[writePos] = samples[i] + REVERB_GAINS[c] * delayed * 0.5f
                reverbWritePositions[c] = (writePos + 1) % REVERB_DELAYS[c]
            }
            // A 60% dry and 40% wet mix. The sum of four combs can exceed full scale, which is why
            // the result is clamped.
            val mixed = samples[i] * 0.6f + reverbSum * 0.4f
            // An impulse of 1000 plays as 600 at once; 1409 samples later comb 0 returns 0.55 ×
            // 1000 × 0.4 = 220 of it.
            output[i] = mixed.toInt().coerceIn(-32768, 32767).toShort()
        }
        return output
    }

    /**
     * Anonymous: pitch-shift down one octave via resample + white noise mix.
     */
    private fun processAnonymous(samples: ShortArray): ShortArray {
        val speed = 0.5  // half-speed = one octave down
        val outputLen = samples.size
        val output = ShortArray(outputLen)
        var srcIdx = anonymousResidualIndex
        // Noise reaches plus or minus 4800, and after the 0.15 weight this is about plus or minus
        // 720.
        val noiseAmplitude = 1200f * 4f  // ~15% of max

        for (i in 0 until outputLen) {
            val intIdx = srcIdx.toInt()
            val frac = (srcIdx - intIdx).toFloat()
            val baseSample: Float
            if (intIdx + 1 < samples.size) {
                // Same linear interpolation as processDeep: srcIdx 3.5 gives the average of
                // samples[3] and samples[4].
                baseSample = samples[intIdx] * (1f - frac) + samples[intIdx + 1] * frac
            } else if (intIdx < samples.size) {
                baseSample = samples[intIdx].toFloat()
            } else {
                baseSample = 0f
            }
            // Random.nextFloat lies in [0, 1), so noise lies in [−4800, 4800) and is drawn anew on
            // each call, so the same input can come out different each time.
            val noise = (Random.nextFloat() * 2f - 1f) * noiseAmplitude
            // For example, a sample of 10000 becomes 8500 plus at most ±720 of noise.
            val mixed = baseSample * 0.85f + noise * 0.15f
            output[i] = mixed.toInt().coerceIn(-32768, 32767).toShort()
            srcIdx += speed
        }
        // At speed 0.5, 960 outputs reach only index 480, so the residual clamps to 0. Each frame
        // plays its own first half stretched, and the position is not carried over.
        anonymousResidualIndex = srcIdx - samples.size
        if (anonymousResidualIndex < 0) anonymousResidualIndex = 0.0
        return output
    }
}
