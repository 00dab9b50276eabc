package com.jalvodor.messenger.service.audio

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
 */
class CallVoiceEffectProcessor {

    enum class VoiceEffect(val displayName: String) {
        NORMAL("Normal"),
        ROBOT("Robot"),
        ALIEN("Alien"),
        DEEP("Deep"),
        CHIPMUNK("Chipmunk"),
        ECHO("Echo"),
        REVERB("Reverb"),
        ANONYMOUS("Anonymous");

        fun next(): VoiceEffect {
            val values = entries
            // Wraps around, so ANONYMOUS cycles back to NORMAL.
            return values[(ordinal + 1) % values.size]
        }
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val SAMPLES_PER_20MS = 960

        // Echo: 300ms delay
        private const val ECHO_DELAY_SAMPLES = 14400
        private const val ECHO_FEEDBACK = 0.5f

        // Reverb: 4 parallel feedback comb filters
        private val REVERB_DELAYS = intArrayOf(1409, 1847, 2311, 2791)
        private val REVERB_GAINS = floatArrayOf(0.55f, 0.45f, 0.35f, 0.25f)

        // Robot: modulation frequency
        private const val ROBOT_FREQ = 150.0
    }

    // --- State ---
    private val echoBuffer = FloatArray(ECHO_DELAY_SAMPLES)
    private var echoWritePos = 0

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
        ByteBuffer.wrap(pcmData).order(ByteOrder.LITTLE_ENDIAN).let { buf ->
            for (i in 0 until numSamples) {
                samples[i] = buf.getShort()
            }
        }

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
        val phaseIncrement = 2.0 * Math.PI * ROBOT_FREQ / SAMPLE_RATE

        for (i in samples.indices) {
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
                output[i] = samples[srcIdx]
                // Advance 4 input samples per 3 output samples
                srcIdx += if (i % 3 == 2) 2 else 1
            }
        }
        return output
    }

    /**
     * Deep: pitch down -25% via time-stretch + resample, with interpolation.
     */
    private fun processDeep(samples: ShortArray): ShortArray {
        val speed = 0.75
        val outputLen = samples.size
        val output = ShortArray(outputLen)
        var srcIdx = deepResidualIndex

        for (i in 0 until outputLen) {
            val intIdx = srcIdx.toInt()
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
            val delayed = echoBuffer[echoWritePos]
            val mixed = samples[i] + ECHO_FEEDBACK * delayed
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
                baseSample = samples[intIdx] * (1f - frac) + samples[intIdx + 1] * frac
            } else if (intIdx < samples.size) {
                baseSample = samples[intIdx].toFloat()
            } else {
                baseSample = 0f
            }
            val noise = (Random.nextFloat() * 2f - 1f) * noiseAmplitude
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
