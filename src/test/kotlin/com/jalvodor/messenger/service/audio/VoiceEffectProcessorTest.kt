/*
 * Checks VoiceEffectProcessor's file path: NORMAL hands the recording back untouched, and ROBOT
 * runs the decoded samples through the same per-frame processing the call path uses, then removes
 * its input file. Robolectric's extractor and pass-through codecs take the place of AAC, so
 * decoded and encoded bytes are the PCM itself and the output can be compared byte for byte with
 * frames processed directly.
 */
package com.jalvodor.messenger.service.audio

import android.content.Context
import android.media.MediaFormat
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class VoiceEffectProcessorTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** 100 ms of a 440 Hz tone, 16-bit little-endian mono at 48 kHz. */
    private val pcm = ByteBuffer.allocate(4800 * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
        // 4800 samples is 100 ms at 48 kHz, 9600 bytes in all.
        repeat(4800) { putShort((8000 * sin(2 * PI * 440 * it / 48000)).toInt().toShort()) }
    }.array()

    @Test
    fun effectReworksTheRecordedSamplesWhileNormalKeepsThem() {
        // The shadow codecs pass bytes through, so the "AAC" track carries the PCM itself and
        // the muxed output is the processed PCM.
        val recording = "m4a recording".toByteArray()
        // The extractor track is keyed to this path, so the processor has to read the recording
        // from it; the last assertion expects it gone afterwards.
        val input = File(context.cacheDir, "voice_effects/input.m4a")
        ShadowMediaExtractor.addTrack(
            DataSource.toDataSource(input.absolutePath),
            MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 1),
            pcm
        )
        // 4096-byte input and output buffers, each output a copy of its input.
        val passThrough = ShadowMediaCodec.CodecConfig(4096, 4096) { inBuf, outBuf -> outBuf.put(inBuf) }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, passThrough)
        val processor = VoiceEffectProcessor(context)

        // The same instance: NORMAL returns the array it was given, with no copy and no
        // processing.
        assertSame(recording, processor.applyEffect(recording, VoiceEffectProcessor.VoiceEffect.NORMAL))

        val robot = processor.applyEffect(recording, VoiceEffectProcessor.VoiceEffect.ROBOT)
        // The same samples as the call path's 20 ms frames give, and not the input's
        val fresh = VoiceEffectProcessor(context)
        // 1920 bytes is 960 samples, 20 ms at 48 kHz; the 9600 bytes split into exactly five
        // frames.
        val expected = pcm.toList().chunked(1920)
            .flatMap { fresh.process(it.toByteArray(), VoiceEffectProcessor.VoiceEffect.ROBOT).toList() }
        assertArrayEquals(expected.toByteArray(), robot)
        assertFalse(pcm.contentEquals(robot))
        assertFalse(input.exists())
    }
}
