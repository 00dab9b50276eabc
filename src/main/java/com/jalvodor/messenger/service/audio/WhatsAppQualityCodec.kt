package com.jalvodor.messenger.service.audio

/**
 * WhatsApp-Quality Audio Codec
 * 
 * Uses G.726 ADPCM at 32 kbps (4x compression) with:
 * - Pre-emphasis filter to boost high frequencies (consonants like K, S)
 * - De-emphasis on decode to restore natural sound
 * - Receiver-side automatic gain control
 */
class WhatsAppQualityCodec(private val inputSampleRate: Int = 48000) {
    
    companion object {
        private const val TAG = "WhatsAppQualityCodec"
        
        // Packet size (hardcoded to 80 bytes = 160 samples = 20ms at 8kHz)
        const val PACKET_SIZE_BYTES = 80
        /**
         * 80 bytes at 4 bits per sample is 160 samples, which at 8000 samples per second lasts 20
         * ms.
         */
        const val PACKET_SIZE_SAMPLES = 160  // 8kHz * 0.02s
        const val PACKET_DURATION_MS = 20
        
        // Pre-emphasis coefficients (optimized for consonant clarity)
        // Pre-emphasis boosts high frequencies BEFORE encoding
        // De-emphasis is the inverse, applied AFTER decoding
        private const val PRE_EMPH_COEFF = 31785  // 0.97 * 32768 in Q15
        
        // Fixed volume gain applied after upsampling on decode
        private const val VOLUME_GAIN = 4.0f
        
    }
    
    // The actual codec - G.726 at 32 kbps
    private val g726Codec = G726Codec()
    
    // Pre-emphasis state (for encoder - boosts highs)
    private var preEmphPrev = 0
    
    // De-emphasis state (for decoder - removes boost)
    private var deEmphPrev = 0
    
    // Receiver AGC state
    private var rxAgcGain = 5.0f
    /**
     * Averaged peak used to size the receiver gain; starting above zero keeps the first division
     * finite.
     */
    private var rxAgcPeakTracker = 0.01f
    // Encoder low-pass filter state
    private var lpfPrev1 = 0
    private var lpfPrev2 = 0
    
    fun getName(): String = "G.726 ADPCM (32kbps WhatsApp-quality)"
    
    /**
     * Input samples per encoded byte ratio, e.g. 48000 Hz gives 6 times fewer samples, times 4 for
     * the 4-bit coding, so 24.
     */
    val compressionRatio: Float
        get() = (inputSampleRate.toFloat() / 8000) * 4  // 4x on top of downsampling
    
    /**
     * ENCODE: PCM -> Pre-emphasis -> Low-pass -> G.726 Encoder
     * 
     * 1. Convert bytes to samples
     * 2. Apply pre-emphasis filter (boost high frequencies) - helps consonants
     * 3. Apply light low-pass filter
     * 4. Downsample to 8kHz
     * 5. G.726 encode (4-bit per sample)
     */
    fun encode(pcmData: ByteArray): ByteArray {
        // Step 1: Convert bytes to shorts
        val samples = ShortArray(pcmData.size / 2)
        for (i in samples.indices) {
            // Input is 16-bit little-endian PCM; a trailing odd byte is dropped by the size / 2
            // above.
            samples[i] = ((pcmData[i * 2 + 1].toInt() shl 8) or
                         (pcmData[i * 2].toInt() and 0xFF)).toShort()
        }
        
        // Step 2: Pre-emphasis filter (boost high frequencies for clarity)
        val preEmphasized = ShortArray(samples.size)
        for (i in samples.indices) {
            val current = samples[i].toInt()
            // y[n] = x[n] - 0.97 * x[n-1]
            val output = current - ((preEmphPrev * PRE_EMPH_COEFF) shr 15)
            // Filter state carries across calls, so consecutive buffers must come from one
            // continuous stream.
            preEmphPrev = current
            preEmphasized[i] = output.coerceIn(-32768, 32767).toShort()
        }
        
        // Step 3: Light 3-tap low-pass to remove high-frequency noise
        val filteredSamples = ShortArray(preEmphasized.size)
        for (i in preEmphasized.indices) {
            val current = preEmphasized[i].toInt()
            // Simple 3-tap low-pass: [1, 2, 1] / 4
            val filtered = (current + (lpfPrev1 * 2) + lpfPrev2) shr 2
            lpfPrev2 = lpfPrev1
            lpfPrev1 = current
            filteredSamples[i] = filtered.coerceIn(-32768, 32767).toShort()
        }
        
        // Step 4: Downsample to 8kHz
        val samples8kHz = AudioResampler.downsampleTo8kHz(filteredSamples, inputSampleRate)
        
        // Step 5: G.726 encode (64 samples -> 32 bytes)
        return g726Codec.encode(samples8kHz)
    }
    
    /**
     * DECODE: G.726 Decoder -> De-emphasis -> Upsample
     * 
     * 1. G.726 decode (4-bit per sample -> PCM)
     * 2. Apply de-emphasis filter (restore natural sound)
     * 3. Upsample to device sample rate
     */
    fun decode(adpcmData: ByteArray, outputSampleRate: Int = 16000): ByteArray {
        // Check for PLC marker (0xFF)
        if (adpcmData.size == 1 && adpcmData[0] == 0xFF.toByte()) {
            // Comfort Noise Generation for 20ms packet at the ACTUAL target rate
            val noiseSamples = (outputSampleRate * 20 / 1000)
            // A single 0xFF byte is taken as a lost packet and returns 20 ms of low noise at the
            // output rate, e.g. 16000 Hz gives 320 samples, 640 bytes; no decoder state is
            // touched.
            val noisePcm = ByteArray(noiseSamples * 2)
            for (i in noisePcm.indices step 2) {
                // Values lie in -5..4, far below audibility limits, to avoid dead silence.
                val noise = (Math.random() * 10 - 5).toInt().toShort()
                noisePcm[i] = (noise.toInt() and 0xFF).toByte()
                noisePcm[i + 1] = (noise.toInt() shr 8).toByte()
            }
            return noisePcm
        }
        
        // Step 1: G.726 decode (32 bytes -> 64 samples)
        val decodedSamples = g726Codec.decode(adpcmData)
        
        // Step 2: De-emphasis filter (removes the high-frequency boost from pre-emphasis)
        for (i in decodedSamples.indices) {
            // Inverse of the encoder pre-emphasis, working in place on the decoded buffer.
            val current = decodedSamples[i].toInt()
            // y[n] = x[n] + 0.97 * y[n-1]
            val output = current + ((deEmphPrev * PRE_EMPH_COEFF) shr 15)
            val clamped = output.coerceIn(-32768, 32767)
            // Feeding back the clamped value keeps the recursion bounded after clipping.
            deEmphPrev = clamped
            decodedSamples[i] = clamped.toShort()
        }
        
        // Step 3: Upsample to target rate
        val upsampledPcm = AudioResampler.upsampleFrom8kHz(decodedSamples, outputSampleRate)
        
        // Step 4: Volume Gain (Apply to make it audible)
        for (i in upsampledPcm.indices) {
            // Fixed 4x gain runs before the AGC, so the AGC measures an already boosted signal.
            val boosted = (upsampledPcm[i] * VOLUME_GAIN).toInt()
            upsampledPcm[i] = boosted.coerceIn(-32768, 32767).toShort()
        }

        // Step 5: Receiver-side Automatic Gain Control (Peak Limiter)
        val targetPeak = 0.30f // Conservative headroom for gain
        // Floor keeps the peak positive even for an all-zero buffer.
        var maxAmp = 0.0001f
        for (sample in upsampledPcm) {
            val amp = kotlin.math.abs(sample / 32768f)
            if (amp > maxAmp) maxAmp = amp
        }
        
        // Peak tracking
        rxAgcPeakTracker = (rxAgcPeakTracker * 0.9f) + (maxAmp * 0.1f)
        // Example: tracker 0.03 gives desired gain 0.30 / 0.03 = 10.
        val desiredGain = targetPeak / kotlin.math.max(rxAgcPeakTracker, 0.0001f)
        
        // Independent gain smoothing
        rxAgcGain = if (desiredGain < rxAgcGain) {
            (rxAgcGain * 0.5f) + (desiredGain * 0.5f) // Quick drop for safety
        } else {
            (rxAgcGain * 0.98f) + (desiredGain * 0.02f) // Slow climb
        }
        
        // Gain limited to the range 1x..20x
        rxAgcGain = rxAgcGain.coerceIn(1.0f, 20.0f)
        
        // Apply gain
        for (i in upsampledPcm.indices) {
            val sample = upsampledPcm[i] / 32768f
            // Clipping to ±0.95 of full scale leaves headroom even at 20x gain.
            val boosted = (sample * rxAgcGain).coerceIn(-0.95f, 0.95f)
            upsampledPcm[i] = (boosted * 32768f).toInt().coerceIn(-32768, 32767).toShort()
        }
        
        // Step 6: Convert back to bytes
        val resultBytes = ByteArray(upsampledPcm.size * 2)
        for (i in upsampledPcm.indices) {
            val sample = upsampledPcm[i].toInt()
            resultBytes[i * 2] = (sample and 0xFF).toByte()
            // Written back as 16-bit little-endian, matching the encode input layout.
            resultBytes[i * 2 + 1] = ((sample shr 8) and 0xFF).toByte()
        }
        
        return resultBytes
    }
    
    /**
     * Clears all filter and AGC state; needed when a stream restarts so old history does not leak
     * into the first packets.
     */
    fun reset() {
        g726Codec.reset()
        preEmphPrev = 0
        lpfPrev1 = 0
        lpfPrev2 = 0
        deEmphPrev = 0
        rxAgcGain = 5.0f // Natural starting point
        rxAgcPeakTracker = 0.01f // Start moderate safety
    }
}
