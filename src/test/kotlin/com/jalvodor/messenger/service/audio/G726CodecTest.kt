/*
 * Checks that G726Codec reproduces a tone within a small error once it has adapted and packs two
 * codes per byte, and that reset returns encoder and decoder to their first state.
 */
package com.jalvodor.messenger.service.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.PI
import kotlin.math.sin
import kotlin.math.sqrt

@RunWith(RobolectricTestRunner::class)
class G726CodecTest {

    /** 200 ms of a 1 kHz tone at 8 kHz. */
    private val tone = ShortArray(1600) { (8000 * sin(2 * PI * 1000 * it / 8000)).toInt().toShort() }

    @Test
    fun toneSurvivesEncodeDecodeWithinErrorBound() {
        val codec = G726Codec()
        val encoded = codec.encode(tone)
        val decoded = codec.decode(encoded)

        // Two codes per byte; once the first 20 ms have adapted the step size, the error stays small
        val range = 160 until tone.size
        // The tone's RMS: with amplitude 8000 and 8 samples per cycle it is about 5657, so the
        // error bound below is about 283.
        val signal = sqrt(range.sumOf { tone[it].toDouble() * tone[it] } / range.count())
        val error = sqrt(range.sumOf { (decoded[it] - tone[it]).toDouble().let { d -> d * d } } / range.count())
        // 1600 samples at two codes per byte give 800 bytes.
        assertEquals(tone.size / 2, encoded.size)
        assertTrue("error $error vs signal $signal", error < signal * 0.05)
    }

    @Test
    fun resetRestartsEncoderAndDecoder() {
        val codec = G726Codec()
        val first = codec.encode(tone)
        val firstDecoded = codec.decode(first)

        codec.reset()

        // Identical output after reset means no adaptive state survives it.
        assertArrayEquals(first, codec.encode(tone))
        assertArrayEquals(firstDecoded, codec.decode(first))
    }
}
