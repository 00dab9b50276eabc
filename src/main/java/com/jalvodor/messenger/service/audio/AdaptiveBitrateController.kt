package com.jalvodor.messenger.service.audio

/**
 * Adaptive bitrate controller for voice calls.
 * Monitors network conditions and adjusts audio quality dynamically.
 */
class AdaptiveBitrateController {

    // Current target parameters
    var currentLevel: BitrateLevel = BitrateLevel.MEDIUM
        private set

    // Observation window (last N packets)
    private val windowSize = 50
    private val recentPacketLoss = ArrayDeque<Boolean>()
    private val recentLatencies = ArrayDeque<Double>()

    /** The level a fixed call quality holds for the call; null while the level adapts. */
    var heldLevel: BitrateLevel? = null
        private set

    // Callbacks
    var onBitrateChange: ((BitrateLevel, Double, Double) -> Unit)? = null // (level, packetLoss%, avgLatency)

    /**
     * Available bitrate levels.
     */
    enum class BitrateLevel(
        val samplesPerPacket: Int,    // PCM samples per packet
        val packetDurationMs: Int,    // Milliseconds per packet
        val label: String
    ) {
        ULTRA_LOW(160, 10, "Ultra Low"),
        LOW(240, 15, "Low"),
        MEDIUM(320, 20, "Medium"),
        HIGH(480, 30, "High"),
        ULTRA_HIGH(640, 40, "Ultra High")
    }

    val packetLossPercent: Double
        get() {
            if (recentPacketLoss.isEmpty()) return 0.0
            // The deque holds true for received and false for lost, so lost packets are counted
            // with !it. For example, 3 false out of 50 entries gives 6.0%.
            val lost = recentPacketLoss.count { !it }
            return (lost.toDouble() / recentPacketLoss.size) * 100.0
        }

    val averageLatency: Double
        get() {
            if (recentLatencies.isEmpty()) return 0.0
            return recentLatencies.average()
        }

    /**
     * Report a successfully received packet.
     */
    fun reportPacketReceived() {
        // Every received or lost report can change the level by at most one step. Latency reports
        // never trigger an adjustment on their own.
        recentPacketLoss.addLast(true)
        trimWindow()
        adjustLevel()
    }

    /**
     * Report a lost packet (gap in sequence or jitter buffer miss).
     */
    fun reportPacketLost() {
        recentPacketLoss.addLast(false)
        trimWindow()
        adjustLevel()
    }

    /**
     * Report round-trip latency measurement.
     */
    fun reportLatency(latencyMs: Double) {
        recentLatencies.addLast(latencyMs)
        // Only one entry is added per call, so removing a single oldest sample keeps the size at
        // or below windowSize.
        if (recentLatencies.size > windowSize) {
            recentLatencies.removeFirst()
        }
    }

    /**
     * Only the loss window is trimmed here; reportLatency trims its own deque, one entry per call.
     */
    private fun trimWindow() {
        while (recentPacketLoss.size > windowSize) {
            recentPacketLoss.removeFirst()
        }
    }

    /**
     * Adjust bitrate level based on current network conditions.
     */
    private fun adjustLevel() {
        if (heldLevel != null) return
        val loss = packetLossPercent
        val latency = averageLatency
        val levels = BitrateLevel.entries
        val currentIndex = levels.indexOf(currentLevel)

        // Thresholds are checked worst first, so a loss above 10% or an average latency above 300
        // ms always takes this branch even when the fair checks would also match.
        if (loss > 10.0 || latency > 300.0) {
            // Network poor — drop down
            if (currentIndex > 0) {
                currentLevel = levels[currentIndex - 1]
                onBitrateChange?.invoke(currentLevel, loss, latency)
            }
        } else if (loss > 5.0 || latency > 200.0) {
            // Network fair — drop one level, but not below LOW
            if (currentIndex > 1) {
                currentLevel = levels[currentIndex - 1]
                onBitrateChange?.invoke(currentLevel, loss, latency)
            }
        } else if (recentPacketLoss.size >= 10) {
            // Network good — step up only if the last 10 packets all arrived
            val recentAllReceived = recentPacketLoss.takeLast(10).all { it }
            // All five conditions must hold. The last ten packets must be present, with under 1%
            // loss across the window and under 80 ms average latency, and the level must not
            // already be ULTRA_HIGH.
            if (recentAllReceived && loss < 1.0 && latency < 80.0 && currentIndex < levels.size - 1) {
                currentLevel = levels[currentIndex + 1]
                // After a step up the loss window is empty, so the next step up needs at least ten
                // new reports. Latency samples are kept.
                recentPacketLoss.clear() // Reset window after stepping up
                onBitrateChange?.invoke(currentLevel, loss, latency)
            }
        }
    }

    /**
     * Hold the call at [level] (a fixed call quality), or adapt again when it is null.
     */
    fun hold(level: BitrateLevel?) {
        heldLevel = level
        if (level != null) currentLevel = level
    }

    /**
     * Reset to default state.
     */
    fun reset() {
        // The level goes back to MEDIUM without calling onBitrateChange.
        currentLevel = BitrateLevel.MEDIUM
        recentPacketLoss.clear()
        recentLatencies.clear()
    }
}
