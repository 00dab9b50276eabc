package com.jalvodor.messenger.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Jitter buffer playback: pulls the next packet every 20 ms and writes it to the AudioTrack,
 * or writes silence when no packet is ready.
 */
internal class EnhancedCallManagerStartAudio2(private val manager: EnhancedCallManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // 1920 zero bytes, the same size as the capture buffer.
        val silenceChunk = ByteArray(1920) // silence frame

        // The fixed 20 ms delay comes after the write, so each pass takes at least 20 ms plus the
        // write time.
        while (scope.isActive && !manager.audioStopping &&
            manager._callState.value in listOf(CallState.IN_CALL, CallState.CONNECTING)) {

            // Pull next PCM from buffer. Null when no packet is ready.
            val rawOpus = manager.jitterBuffer.getNextPacket()

            if (rawOpus != null) {
                // Apply the buffer's PLC fade gain to the PCM output.
                val fadeGain = manager.jitterBuffer.plcFadeGain()
                // Gain is applied only below 1.0. At full gain the packet is written unchanged.
                val pcm = if (fadeGain < 1.0f) {
                    manager.applyPcmGain(rawOpus, fadeGain)
                } else rawOpus

                // applyPcmGain may return null. A null or empty result writes nothing for this
                // tick, not even silence.
                if (pcm != null && pcm.isNotEmpty()) {
                    synchronized(manager.audioTrackLock) {
                        manager.audioTrack?.let {
                            try {
                                it.write(pcm, 0, pcm.size)
                            } catch (e: Exception) {
                                Log.w("EnhancedCallManager", "AudioTrack write failed: ${e.message}")
                            }
                        }
                    }
                }
            } else {
                // No packet: write silence to keep the track fed.
                synchronized(manager.audioTrackLock) {
                    manager.audioTrack?.let {
                        try {
                            it.write(silenceChunk, 0, silenceChunk.size)
                        } catch (e: Exception) {
                            Log.w("EnhancedCallManager", "AudioTrack silence write failed: ${e.message}")
                        }
                    }
                }
            }

            // 20ms timing
            kotlinx.coroutines.delay(20)
        }
    }
}
