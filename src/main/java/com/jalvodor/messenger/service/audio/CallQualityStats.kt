/*
 * Holds a snapshot of call audio counters and rates, and grades latency, jitter and loss into a
 * NetworkQuality tier.
 */
package com.jalvodor.messenger.service.audio

/**
 * Call quality statistics.
 */
data class CallQualityStats(
    val latencyMs: Int = 0,
    val jitterMs: Int = 0,
    val packetLossPercent: Double = 0.0,
    val bitrateLevel: String = "Medium",
    val jitterBufferDepthMs: Double = 0.0,
    val packetsRecovered: Long = 0,
    val packetsConcealed: Long = 0,
    val audioPacketsSent: Long = 0,
    val audioPacketsReceived: Long = 0
) {
    /**
     * Classify overall network quality from latency, jitter and packet loss.
     */
    fun getQuality(): NetworkQuality {
        // Branches are tested in order and the first whose limits all hold wins. For example, 80
        // ms latency, 10 ms jitter and 0.5% loss fail EXCELLENT on latency and give GOOD.
        return when {
            latencyMs < 50 && jitterMs < 20 && packetLossPercent < 1 -> NetworkQuality.EXCELLENT
            latencyMs < 100 && jitterMs < 40 && packetLossPercent < 3 -> NetworkQuality.GOOD
            latencyMs < 200 && jitterMs < 60 && packetLossPercent < 5 -> NetworkQuality.FAIR
            // Only latency is checked here, so any jitter or loss with latency under 400 ms yields
            // POOR.
            latencyMs < 400 -> NetworkQuality.POOR
            else -> NetworkQuality.VERY_POOR
        }
    }
}
