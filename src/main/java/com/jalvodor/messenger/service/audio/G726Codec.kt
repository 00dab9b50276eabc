/*
 * Compresses and expands voice with the G.726 32 kbps algorithm in integer arithmetic. encode
 * shifts each 16-bit sample to 14 bits and predicts it from past reconstructed values. It then
 * quantizes the prediction error to a 4-bit code with an adaptive step and packs the codes two per
 * byte. decode runs the same inverse quantizer and predictor for each code and shifts back to 16
 * bits. The encoder updates its state from its own reconstruction, exactly as the decoder does. A
 * decoder fed the same codes from the same starting state therefore tracks it sample for sample,
 * so both ends must start or reset at the same point in the stream.
 */
package com.jalvodor.messenger.service.audio

/**
 * G.726 ADPCM at 32 kbps (4 bits per sample) on 16-bit PCM sampled at 8 kHz.
 *
 * The adaptive quantizer, the two-pole/six-zero predictor and the speed control follow the
 * integer arithmetic of ITU-T G.726 (the 32 kbps rate, formerly G.721). Two codes are packed
 * per byte, the first sample in the low nibble, so 160 samples (20 ms) take 80 bytes.
 *
 * Encoder and decoder keep separate states, so one instance can encode the outgoing stream and
 * decode the incoming one; [reset] returns both to the initial state.
 */
class G726Codec {

    companion object {
        /**
         * quan against this table gives a value's bit length: 5 gives 3, and 0 gives 0.
         */
        private val POWER2 = intArrayOf(
            1, 2, 4, 8, 0x10, 0x20, 0x40, 0x80,
            0x100, 0x200, 0x400, 0x800, 0x1000, 0x2000, 0x4000
        )

        /** Quantizer decision levels (log domain) for the 32 kbps rate. */
        private val QTAB = intArrayOf(-124, 80, 178, 246, 300, 349, 400)

        /** Log of the reconstructed difference for each 4-bit code. */
        private val DQLNTAB = intArrayOf(
            -2048, 4, 135, 213, 273, 323, 373, 425,
            425, 373, 323, 273, 213, 135, 4, -2048
        )

        /** Scale factor multipliers for each code. */
        private val WITAB = intArrayOf(
            -12, 18, 41, 64, 112, 198, 355, 1122,
            1122, 355, 198, 112, 64, 41, 18, -12
        )

        /** Speed-control weights for each code. */
        private val FITAB = intArrayOf(
            0, 0, 0, 0x200, 0x200, 0x200, 0x600, 0xE00,
            0xE00, 0x600, 0x200, 0x200, 0x200, 0, 0, 0
        )

        /** Index of the first entry of [table] that is greater than [value]. */
        private fun quan(value: Int, table: IntArray): Int {
            // Linear scan over a small sorted table. It returns table.size when value is at or
            // above the last entry, as for a difference above every QTAB level.
            var i = 0
            while (i < table.size && value >= table[i]) i++
            return i
        }

        /**
         * Multiplies a predictor coefficient [an] by a value [srn] in the 4-bit exponent,
         * 6-bit mantissa floating format the predictor keeps.
         */
        private fun fmult(an: Int, srn: Int): Int {
            // A positive coefficient is used as is. A zero or negative one uses its negated value
            // masked to 13 bits.
            val anmag = if (an > 0) an else (-an) and 0x1FFF
            // Normalizes the magnitude to a 6-bit mantissa: anexp is its bit length minus 6. A
            // zero magnitude uses mantissa 32.
            val anexp = quan(anmag, POWER2) - 6
            val anmant = when {
                anmag == 0 -> 32
                anexp >= 0 -> anmag shr anexp
                else -> anmag shl -anexp
            }
            // Adds the two exponents and multiplies the mantissas, rounding with 0x30 before
            // dropping 4 bits.
            val wanexp = anexp + ((srn shr 6) and 0xF) - 13
            val wanmant = (anmant * (srn and 0x3F) + 0x30) shr 4
            val retval = if (wanexp >= 0) (wanmant shl wanexp) and 0x7FFF else wanmant shr -wanexp
            // The result is negative when exactly one operand is negative, because their xor then
            // has the sign bit set.
            return if ((an xor srn) < 0) -retval else retval
        }

        /** Converts a signed magnitude to the predictor's floating format. */
        private fun toFloatFormat(mag: Int, negative: Boolean): Int {
            // For magnitude 5, exp is 3 and the mantissa is (5 shl 6) shr 3 = 40, giving 3*64 + 40
            // = 232. A negative value subtracts 0x400, giving -792. That keeps the low 10 bits, so
            // fmult still reads exponent 3 and mantissa 40, while its sign test sees a negative
            // Int.
            val exp = quan(mag, POWER2)
            val value = (exp shl 6) + ((mag shl 6) shr exp)
            return if (negative) value - 0x400 else value
        }
    }

    /** Adaptation state of one direction. */
    private class State {
        var yl = 34816      // steady-state step size multiplier
        var yu = 544        // fast step size multiplier
        var dms = 0         // short-term average of the speed weight
        var dml = 0         // long-term average of the speed weight
        var ap = 0          // speed control
        val a = IntArray(2)                 // pole coefficients
        val b = IntArray(6)                 // zero coefficients
        val pk = IntArray(2)                // signs of recent partial reconstructions
        /**
         * Empty history is stored as 32, the float format's zero, for which fmult yields 0.
         */
        val dq = IntArray(6) { 32 }         // recent quantized differences (float format)
        val sr = IntArray(2) { 32 }         // recent reconstructed signal (float format)
        var td = 0          // tone detect

        fun predictorZero(): Int {
            var sezi = 0
            // Coefficients are shifted right by 2 before multiplying. The sum is kept at double
            // scale, and the callers halve it.
            for (i in 0 until 6) sezi += fmult(b[i] shr 2, dq[i])
            return sezi
        }

        fun predictorPole(): Int = fmult(a[1] shr 2, sr[1]) + fmult(a[0] shr 2, sr[0])

        fun stepSize(): Int {
            // At ap 256 or more, the fast multiplier is used alone. Below that, yu and yl shr 6
            // are mixed by ap shr 2 out of 64. Initially ap is 0, so y = 34816 shr 6 = 544.
            if (ap >= 256) return yu
            var y = yl shr 6
            val dif = yu - y
            val al = ap shr 2
            if (dif > 0) y += (dif * al) shr 6
            else if (dif < 0) y += (dif * al + 0x3F) shr 6
            return y
        }

        fun update(y: Int, wi: Int, fi: Int, dq: Int, sr: Int, dqsez: Int) {
            // pk0 is the sign of the partial reconstruction dqsez. The pole updates compare it
            // with the signs of the two previous samples.
            val pk0 = if (dqsez < 0) 1 else 0
            val mag = dq and 0x7FFF

            // Transition detector: a large difference after a tone-like stretch is taken as data
            val ylint = yl shr 15
            val ylfrac = (yl shr 10) and 0x1F
            val thr1 = (32 + ylfrac) shl ylint
            val thr2 = if (ylint > 9) 31 shl 10 else thr1
            // With the initial yl of 34816: ylint is 1 and ylfrac is 2, so thr1 = 34 shl 1 = 68
            // and dqthr = (68 + 34) shr 1 = 51.
            val dqthr = (thr2 + (thr2 shr 1)) shr 1
            // A transition counts only if a tone was detected on the previous sample. It then
            // zeroes every predictor coefficient, sets ap to 256 and clears td.
            val tr = td != 0 && mag > dqthr

            // Quantizer scale factor adaptation
            yu = (y + ((wi - y) shr 5)).coerceIn(544, 5120)
            // Example, first sample coded 7: wi = 1122 shl 5 = 35904, so yu = 544 + (35360 shr 5)
            // = 1649, and yl becomes 34816 + 1649 - 544 = 35921.
            yl += yu + ((-yl) shr 6)

            var a2p = 0
            if (tr) {
                a.fill(0)
                b.fill(0)
            } else {
                val pks1 = pk0 xor pk[0]

                // Second pole
                a2p = a[1] - (a[1] shr 7)
                if (dqsez != 0) {
                    val fa1 = if (pks1 != 0) a[0] else -a[0]
                    a2p += when {
                        fa1 < -8191 -> -0x100
                        fa1 > 8191 -> 0xFF
                        else -> fa1 shr 5
                    }
                    // a[1] leaks 1/128 per sample and moves 0x80 up or down depending on whether
                    // pk0 matches the sign from two samples back. It is held within ±12288.
                    a2p = if ((pk0 xor pk[1]) != 0) {
                        when {
                            a2p <= -12160 -> -12288
                            a2p >= 12416 -> 12288
                            else -> a2p - 0x80
                        }
                    } else {
                        when {
                            a2p <= -12416 -> -12288
                            a2p >= 12160 -> 12288
                            else -> a2p + 0x80
                        }
                    }
                }
                a[1] = a2p

                // First pole
                a[0] -= a[0] shr 8
                if (dqsez != 0) a[0] += if (pks1 == 0) 192 else -192
                val a1ul = 15360 - a2p
                // Bounds the first pole by the newly computed second pole: |a[0]| never exceeds
                // 15360 - a[1].
                a[0] = a[0].coerceIn(-a1ul, a1ul)

                // Six zeros
                for (i in 0 until 6) {
                    var bi = b[i] - (b[i] shr 8)
                    // Each zero coefficient decays by 1/256 and moves ±128 depending on whether
                    // the new difference has the same sign as the one stored i samples back.
                    // toShort wraps the result to 16 bits.
                    if (mag != 0) bi += if ((dq xor this.dq[i]) >= 0) 128 else -128
                    b[i] = bi.toShort().toInt()
                }
            }

            // The history shifts only after the coefficient updates, so those updates compare the
            // new difference with the old history.
            for (i in 5 downTo 1) this.dq[i] = this.dq[i - 1]
            // A zero difference stores 0x20 when non-negative and -992 (0x20 - 0x400) when it came
            // from a negative code.
            this.dq[0] = if (mag == 0) (if (dq >= 0) 0x20 else -992) else toFloatFormat(mag, dq < 0)

            this.sr[1] = this.sr[0]
            this.sr[0] = when {
                sr == 0 -> 0x20
                sr > 0 -> toFloatFormat(sr, false)
                // A reconstruction of -32768 or below cannot be expressed in this format, so it is
                // stored as the negative zero -992.
                sr > -32768 -> toFloatFormat(-sr, true)
                else -> -992
            }

            pk[1] = pk[0]
            pk[0] = pk0

            // Tone detection: a strongly negative second pole means little sample-to-sample
            // correlation, as in a modem signal
            td = if (tr) 0 else if (a2p < -11776) 1 else 0

            // Adaptation speed control
            dms += (fi - dms) shr 5
            dml += ((fi shl 2) - dml) shr 7
            // ap moves 1/16 of the way toward 0x200 in three cases: the step size is small, a tone
            // is present, or the short-term and long-term averages of fi differ by at least an
            // eighth of the long-term one. Otherwise it decays 1/16 toward 0, and a transition
            // forces it to 256.
            ap = when {
                tr -> 256
                y < 1536 -> ap + ((0x200 - ap) shr 4)
                td == 1 -> ap + ((0x200 - ap) shr 4)
                kotlin.math.abs((dms shl 2) - dml) >= (dml shr 3) -> ap + ((0x200 - ap) shr 4)
                else -> ap + ((-ap) shr 4)
            }
        }

        /** Inverse quantizer: the difference signal for [code] at step size [y]. */
        fun reconstruct(code: Int, y: Int): Int {
            // dql is the code's log level plus the log step, y shr 2. A negative result means the
            // smallest level, returned as 0 or as its negative form -0x8000.
            val dql = DQLNTAB[code] + (y shr 2)
            val negative = (code and 0x08) != 0
            if (dql < 0) return if (negative) -0x8000 else 0
            val dex = (dql shr 7) and 15
            val dqt = 128 + (dql and 127)
            // dex is the exponent, and dqt is the mantissa with an implicit 128 added. dq is their
            // antilog: dql 561 gives dex 4, dqt 177 and dq = 22656 shr 10 = 22.
            val dq = (dqt shl 7) shr (14 - dex)
            // A negative value keeps its magnitude in the low bits and is flagged by subtracting
            // 0x8000. Callers therefore take dq and 0x3FFF for the magnitude.
            return if (negative) dq - 0x8000 else dq
        }

        /** Encodes one 14-bit sample [sl] to a 4-bit code and adapts. */
        fun encodeSample(sl: Int): Int {
            val sezi = predictorZero()
            val sez = sezi shr 1
            // se is the full prediction, the zero part plus the pole part, halved from the
            // predictors' double scale. sez is the zero part alone.
            val se = (sezi + predictorPole()) shr 1
            val d = sl - se

            val y = stepSize()
            // Log of |d|, minus the log of the step size, against the decision levels
            val dqm = kotlin.math.abs(d)
            val exp = quan(dqm shr 1, POWER2)
            val mant = ((dqm shl 7) shr exp) and 0x7F
            // Example at the initial step 544: d = 100 gives exp = quan(50) = 6, mantissa 72 and
            // dln = 768 + 72 - 136 = 704. That is above every QTAB level, so i is 7 and the code
            // is 7.
            val dln = (exp shl 7) + mant - (y shr 2)
            val i = quan(dln, QTAB)
            val code = when {
                d < 0 -> 15 - i
                // A non-negative d below the first level takes code 15, whose table entries match
                // those of code 0. Either code reconstructs a zero-magnitude difference, so sr
                // equals se.
                i == 0 -> 15
                else -> i
            }

            val dq = reconstruct(code, y)
            // The signal is rebuilt exactly as decodeSample rebuilds it, so both sides feed update
            // identical values.
            val sr = if (dq < 0) se - (dq and 0x3FFF) else se + dq
            val dqsez = sr + sez - se
            update(y, WITAB[code] shl 5, FITAB[code], dq, sr, dqsez)
            return code
        }

        /** Decodes one 4-bit [code] to a 14-bit sample and adapts. */
        fun decodeSample(code: Int): Int {
            val sezi = predictorZero()
            val sez = sezi shr 1
            val se = (sezi + predictorPole()) shr 1

            val y = stepSize()
            val dq = reconstruct(code, y)
            val sr = if (dq < 0) se - (dq and 0x3FFF) else se + dq
            val dqsez = sr - se + sez
            update(y, WITAB[code] shl 5, FITAB[code], dq, sr, dqsez)
            // Returns the 14-bit reconstruction. decode shifts it back to 16 bits.
            return sr
        }
    }

    /**
     * reset replaces both states with new objects instead of clearing them field by field.
     */
    private var encoderState = State()
    private var decoderState = State()

    /**
     * Encodes 8 kHz samples to 4-bit codes, two per byte. An odd count leaves the last byte's
     * high nibble zero.
     */
    fun encode(samples: ShortArray): ByteArray {
        // Two codes per byte, rounded up: 3 samples need 2 bytes, and the second byte holds only
        // the third code in its low nibble.
        val out = ByteArray((samples.size + 1) / 2)
        for (n in samples.indices) {
            // 16-bit input to the codec's 14-bit range
            val code = encoderState.encodeSample(samples[n].toInt() shr 2)
            val index = n / 2
            out[index] = if (n % 2 == 0) {
                code.toByte()
            } else {
                (out[index].toInt() or (code shl 4)).toByte()
            }
        }
        return out
    }

    /** Decodes packed 4-bit codes to 8 kHz samples, two per byte. */
    fun decode(adpcmData: ByteArray): ShortArray {
        // The output is always twice the byte count, so a stream encoded from an odd number of
        // samples decodes to one extra sample from the zero high nibble.
        val out = ShortArray(adpcmData.size * 2)
        for (index in adpcmData.indices) {
            val byte = adpcmData[index].toInt()
            // Low nibble first, matching encode's packing. The calls must follow sample order
            // because each one adapts the decoder state.
            out[index * 2] = toPcm(decoderState.decodeSample(byte and 0x0F))
            out[index * 2 + 1] = toPcm(decoderState.decodeSample((byte shr 4) and 0x0F))
        }
        return out
    }

    /** Returns encoder and decoder to their initial state, as at the start of a stream. */
    fun reset() {
        // Both directions restart together. The encoder at the other end must restart at the same
        // point in the stream for the codes to decode correctly.
        encoderState = State()
        decoderState = State()
    }

    /** 14-bit reconstructed sample back to 16-bit PCM. */
    private fun toPcm(sr: Int): Short = (sr shl 2).coerceIn(-32768, 32767).toShort()
}
