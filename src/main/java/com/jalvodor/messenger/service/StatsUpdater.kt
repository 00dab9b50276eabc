package com.jalvodor.messenger.service

import android.util.Log
import com.jalvodor.messenger.service.audio.CallQualityStats
import com.jalvodor.messenger.service.audio.NetworkQuality
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * 500ms stats updater loop.
 */
suspend fun EnhancedCallManager.runStatsUpdater() {
    while (coroutineContext.isActive && (_callState.value == CallState.IN_CALL || _callState.value == CallState.CONNECTING)) {
        _jitterBufferStats.value = jitterBuffer.getStats()

        // Grace period: show GOOD for first 3000ms after connect
        val connectedAt = callConnectedTime
        val timeSinceConnected = if (connectedAt != null) System.currentTimeMillis() - connectedAt else 0L
        // Quality stays GOOD for the first 3000ms after connect, and always while
        // callConnectedTime is null (elapsed treated as 0).
        val previousQuality = _connectionQuality.value
        _connectionQuality.value = if (timeSinceConnected > 3000L) {
            jitterBuffer.getNetworkQuality()
        } else {
            NetworkQuality.GOOD
        }

        // Adaptive bitrate update (only for AAC-ELD sessions)
        if (useAacEld) {
            // Doubling one-way latency gives RTT: 40ms latency means 80ms RTT.
            val rtt = _latencyMs.value * 2 // approximate RTT from one-way latency
            val loss = adaptiveBitrate.packetLossPercent
            // With RTT 80ms and 0.5% loss the bitrate is 80000; RTT 250ms and 10% loss gives
            // 48000; 11% loss gives 24000.
            val newBitrate = when {
                // A fixed call quality holds its level's tier: Ultra Low and Low 24 kbps, Medium
                // 48, High and Ultra High 80.
                adaptiveBitrate.heldLevel != null -> listOf(24000, 24000, 48000, 80000, 80000)[adaptiveBitrate.currentLevel.ordinal]
                rtt < 100 && loss < 1.0 -> 80000
                rtt <= 300 && !(loss > 10.0) -> 48000
                else -> 24000
            }
            // The codec is reconfigured only when the tier changes, not every 500ms tick.
            if (newBitrate != lastAdaptiveBitrate) {
                lastAdaptiveBitrate = newBitrate
                aacEldCodec?.setBitrate(newBitrate)
                Log.d("EnhancedCallManager", "Adaptive bitrate: ${newBitrate / 1000}kbps (RTT=${rtt}ms, loss=${"%.1f".format(loss)}%, level=${when {
                    newBitrate >= 80000 -> "Good"
                    newBitrate >= 48000 -> "Medium"
                    else -> "Bad"
                }})")
            }
        }

        // Update adaptive bitrate state
        _bitrateLevel.value = adaptiveBitrate.currentLevel

        // Update comprehensive quality stats
        val jbStats = jitterBuffer.getStats()
        _callQualityStats.value = CallQualityStats(
            latencyMs = _latencyMs.value.toInt(),
            jitterMs = 0,
            packetLossPercent = jbStats.lossRatio * 100.0,
            bitrateLevel = adaptiveBitrate.currentLevel.label,
            jitterBufferDepthMs = jbStats.bufferDepthMs.toDouble(),
            packetsRecovered = fecReceiver.packetsRecovered,
            packetsConcealed = jbStats.packetsConcealed
        )

        // Reconnection logic: if no audio received for 10 seconds and connected > 20s
        val timeSinceAudio = System.currentTimeMillis() - lastAudioReceivedTime
        val connectedTime = callConnectedTime
        if (connectedTime != null) {
            val callDuration = System.currentTimeMillis() - connectedTime
            if (callDuration > 20_000 && timeSinceAudio > 10_000) {
                // The beep plays once, on entering RECONNECTING, not on every tick while audio is
                // missing.
                if (previousQuality != NetworkQuality.RECONNECTING) {
                    playConnectionLossBeep()
                }
                _connectionQuality.value = NetworkQuality.RECONNECTING
            }
            // End call if no audio for 45s after 20s connected
            if (callDuration > 20_000 && timeSinceAudio > 45_000) {
                endCall(CallEndReason.CONNECTION_LOST)
            }
        }

        // The loop exits once the state leaves IN_CALL and CONNECTING or the coroutine is
        // cancelled.
        delay(500)
    }
}
