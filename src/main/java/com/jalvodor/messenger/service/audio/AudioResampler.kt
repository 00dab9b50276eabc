package com.jalvodor.messenger.service.audio

/**
 * Simple audio resampling utility for converting between sample rates
 */
class AudioResampler {

    companion object {
        /**
         * Downsample audio from higher sample rate to 8kHz using averaging
         */
        fun downsampleTo8kHz(samples: ShortArray, sourceSampleRate: Int): ShortArray {
            if (sourceSampleRate == 8000) return samples

            // Each output sample covers the input span starting at i * sourceSampleRate / 8000, so
            // non-integer ratios such as 44100 / 8000 still give 8000 samples per second. Any
            // leftover input samples that do not fill a full span are dropped.
            val outputSize = (samples.size.toLong() * 8000 / sourceSampleRate).toInt()
            val output = ShortArray(outputSize)

            for (i in 0 until outputSize) {
                val start = (i.toLong() * sourceSampleRate / 8000).toInt()
                val end = ((i + 1).toLong() * sourceSampleRate / 8000).toInt()
                var sum = 0L
                for (j in start until end) {
                    sum += samples[j]
                }
                // Each output sample is the mean of the consecutive inputs in its span. Long
                // accumulation avoids overflow, and the mean always fits in a Short.
                output[i] = (sum / (end - start)).toShort()
            }

            return output
        }

        /**
         * Upsample audio from 8kHz to target sample rate.
         * Uses 4-tap interpolation for 2x and linear interpolation otherwise.
         */
        fun upsampleFrom8kHz(samples: ShortArray, targetSampleRate: Int): ShortArray {
            if (targetSampleRate == 8000) return samples

            // The general path steps through the input at 8000 / targetSampleRate per output
            // sample, so non-integer ratios keep the target rate.
            val ratio = targetSampleRate / 8000

            if (ratio == 2) {
                val output = ShortArray(samples.size * 2)
                for (i in samples.indices) {
                    output[i * 2] = samples[i]
                    val s0 = if (i > 0) samples[i - 1].toInt() else samples[i].toInt()
                    val s1 = samples[i].toInt()
                    val s2 = if (i < samples.size - 1) samples[i + 1].toInt() else samples[i].toInt()
                    val s3 = if (i < samples.size - 2) samples[i + 2].toInt() else s2
                    // The 4-tap half-sample weights (-1, 9, 9, -1)/16 are used. For example, with
                    // s0..s3 = 0, 16, 16, 0 the result is (144+144)>>4 = 18, which can overshoot
                    // the neighbours, so the result is clamped. Missing edge neighbours repeat the
                    // nearest sample.
                    val interpolated = (-s0 + 9 * s1 + 9 * s2 - s3) shr 4
                    output[i * 2 + 1] = interpolated.coerceIn(-32768, 32767).toShort()
                }
                return output
            }

            val output = ShortArray((samples.size.toLong() * targetSampleRate / 8000).toInt())
            for (k in output.indices) {
                val pos = k.toLong() * 8000
                val i = (pos / targetSampleRate).toInt()
                val current = samples[i].toInt()
                val next = if (i + 1 < samples.size) samples[i + 1].toInt() else current
                val t = (pos % targetSampleRate).toFloat() / targetSampleRate.toFloat()
                // Linear steps run from current toward next. For ratio 3 the weights are 0,
                // 1/3 and 2/3, and the last sample repeats itself. Inputs are already in Short
                // range, so the result is not clamped.
                output[k] = (current + (next - current) * t).toInt().toShort()
            }
            return output
        }
    }
}
