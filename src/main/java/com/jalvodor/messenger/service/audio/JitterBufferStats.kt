package com.jalvodor.messenger.service.audio

/**
 * Statistics from the jitter buffer.
 */
data class JitterBufferStats(
    val bufferDepth: Int,
    val bufferDepthMs: Int,
    val targetDepthMs: Int,
    val packetsReceived: Long,
    val packetsLost: Long,
    val packetsPlayed: Long,
    val lossRatio: Float,
    val quality: NetworkQuality,
    val packetsConcealed: Long = 0
)
