/*
 * Encodes ten consecutive 20 ms frames of a 1 kHz tone at 48 kHz and checks that each packet has
 * the fixed size and each decoded frame has the 16 kHz length. It then counts zero crossings over
 * the last five decoded frames to show the pitch survives.
 */
package com.jalvodor.messenger.service.audio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class WhatsAppQualityCodecTest {

    @Test
    fun toneFramesTravelAsG726PacketsAndKeepTheirPitch() {
        val codec = WhatsAppQualityCodec(48000)
        val decoded = ArrayList<Short>()
        var n = 0
        repeat(10) { frame ->
            // 20 ms of a 1 kHz tone at 48 kHz, 16-bit little-endian
            val pcm = ByteBuffer.allocate(960 * 2).order(ByteOrder.LITTLE_ENDIAN)
            // n runs on across frames, so the tone has no phase jump at frame edges; one cycle is
            // 48 samples.
            repeat(960) { pcm.putShort((6000 * sin(2 * PI * 1000 * n++ / 48000)).toInt().toShort()) }
            val packet = codec.encode(pcm.array())
            assertEquals(WhatsAppQualityCodec.PACKET_SIZE_BYTES, packet.size)

            val out = ByteBuffer.wrap(codec.decode(packet, 16000)).order(ByteOrder.LITTLE_ENDIAN)
            // 320 samples at 16 kHz is the same 20 ms as 960 samples at 48 kHz.
            assertEquals(320 * 2, out.capacity())
            // Only frames 5 to 9 are kept: 5 × 320 = 1600 samples, 100 ms at 16 kHz.
            if (frame >= 5) repeat(320) { decoded.add(out.getShort()) }
        }

        // 100 ms of a 1 kHz tone crosses zero about 200 times
        val crossings = decoded.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }
        assertTrue("crossings $crossings", crossings in 190..210)
    }
}
