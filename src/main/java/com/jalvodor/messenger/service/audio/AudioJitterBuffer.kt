package com.jalvodor.messenger.service.audio

import android.util.Log
import java.util.concurrent.PriorityBlockingQueue

/**
 * Adaptive jitter buffer for audio streams
 * Handles packet loss, reordering, and network jitter
 */
class AudioJitterBuffer(
    private val targetDepthMs: Int = 60,  // Target buffer depth in milliseconds (3 packets)
    private val minDepthMs: Int = 40,     // Minimum buffer depth (2 packets)
    private val maxDepthMs: Int = 200     // Maximum buffer depth (10 packets)
) {

    companion object {
        private const val TAG = "AudioJitterBuffer"
        private const val PACKET_DURATION_MS = 20  // Expected packet duration (320 samples @ 16kHz = 20ms)
        private const val MAX_BUFFER_SIZE = 50     // Maximum number of packets to buffer
        private const val MAX_CONSECUTIVE_LOSS = 5  // Reset the buffer after more than 5 consecutive losses
    }

    // Priority queue to handle out-of-order packets
    private val buffer = PriorityBlockingQueue<AudioPacket>(MAX_BUFFER_SIZE)

    // Sequence tracking
    private var expectedSequence: Long = -1
    private var lastPlayedSequence: Long = -1
    private var consecutiveLosses = 0

    // Last valid packet for PLC (Packet Loss Concealment)
    private var lastValidPacket: ByteArray? = null

    // Statistics
    private var totalPacketsReceived: Long = 0
    private var totalPacketsLost: Long = 0
    private var totalPacketsPlayed: Long = 0
    var totalPacketsConcealed: Long = 0  // Packets filled by PLC

    // Adaptive depth tracking
    private var currentDepthMs = targetDepthMs
    private var networkJitterMs: Double = 0.0
    private var firstPacketReceivedTime: Long = 0

    // Grace period: don't count losses before the first packet or for the first N ms after it
    // (packets haven't had time to arrive yet)
    private val INITIAL_GRACE_PERIOD_MS = 3000L

    /**
     * Represents a received audio packet
     */
    data class AudioPacket(
        val sequenceNumber: Long,
        val data: ByteArray,
        val timestamp: Long = System.currentTimeMillis()
    ) : Comparable<AudioPacket> {
        /**
         * The queue is ordered by sequence number alone, so poll always returns the lowest queued
         * sequence, whatever the arrival order.
         */
        override fun compareTo(other: AudioPacket): Int {
            return sequenceNumber.compareTo(other.sequenceNumber)
        }

        /**
         * Equality and hashCode use only the sequence number and ignore data and timestamp, so two
         * packets with the same number are treated as equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is AudioPacket) return false
            return sequenceNumber == other.sequenceNumber
        }

        override fun hashCode(): Int {
            return sequenceNumber.hashCode()
        }
    }

    /**
     * Add incoming packet to buffer.
     * Uses Long seq numbers internally for PriorityBlockingQueue sorting.
     */
    fun addPacket(sequenceNumber: Long, data: ByteArray): Boolean {
        if (expectedSequence < 0) {
            expectedSequence = sequenceNumber
        }

        // Drop duplicates
        if (seenSequencesLong.contains(sequenceNumber)) {
            return false
        }

        // Drop packets that are too old (more than 25 packets behind)
        if (lastPlayedSequence >= 0 && sequenceNumber < lastPlayedSequence - 25) {
            Log.d(TAG, "Dropping old packet: seq=$sequenceNumber, lastPlayed=$lastPlayedSequence")
            return false
        }

        // Track seen sequences (keep last 100)
        seenSequencesLong.add(sequenceNumber)
        // When the set passes 100 entries, the 50 lowest sequence numbers are dropped. A very old
        // duplicate can then be accepted again unless the age check above rejects it.
        if (seenSequencesLong.size > maxSeenSize) {
            val toRemove = seenSequencesLong.sorted().take(maxSeenSize / 2)
            seenSequencesLong.removeAll(toRemove.toSet())
        }

        // Create packet and add to buffer (PriorityBlockingQueue sorts by sequenceNumber)
        val packet = AudioPacket(
            sequenceNumber = sequenceNumber,
            data = data
        )
        buffer.offer(packet)

        totalPacketsReceived++

        if (firstPacketReceivedTime == 0L) {
            firstPacketReceivedTime = System.currentTimeMillis()
        }

        // Limit buffer size
        while (buffer.size > MAX_BUFFER_SIZE) {
            buffer.poll()
        }

        // Update adaptive depth
        updateJitterEstimate()

        return true
    }

    /**
     * Get next packet to play.
     * Returns null if no packet available (caller should wait).
     * Returns the last valid packet as PLC data for lost packets.
     */
    fun getNextPacket(): ByteArray? {
        // With the default 60 ms depth this gives 3 packets; integer division rounds down.
        val currentDepthPackets = currentDepthMs / PACKET_DURATION_MS

        // Playback starts once the buffer holds at least half the depth in packets. With 3
        // packets, 3/2 = 1, so one queued packet is enough. This check applies only before the
        // first packet plays.
        if (buffer.size < currentDepthPackets / 2 && totalPacketsPlayed == 0L) {
            return null // Still buffering initial audio
        }

        val packet = buffer.poll()
        if (packet != null) {
            // Check for sequence gaps (packets we expected but didn't receive)
            if (lastPlayedSequence >= 0) {
                // A gap is counted as loss only when the polled packet jumps ahead. A late packet
                // below lastPlayedSequence is still played and is not counted.
                val expectedSeq = lastPlayedSequence + 1
                if (packet.sequenceNumber > expectedSeq) {
                    // We missed some packets — count them
                    val lostCount = packet.sequenceNumber - expectedSeq
                    totalPacketsLost += lostCount
                    Log.d(TAG, "Packet loss detected: expected=$expectedSeq, got=${packet.sequenceNumber}, lost=$lostCount")
                }
            }

            lastPlayedSequence = packet.sequenceNumber
            lastValidPacket = packet.data
            consecutiveLosses = 0
            totalPacketsPlayed++

            // Record success in the loss window
            pushToLossWindow(true)

            return packet.data
        }

        // Packet not available — check grace period before counting the loss
        consecutiveLosses++

        val inGracePeriod = firstPacketReceivedTime == 0L ||
                (System.currentTimeMillis() - firstPacketReceivedTime < INITIAL_GRACE_PERIOD_MS)

        if (!inGracePeriod) {
            totalPacketsLost++
            pushToLossWindow(false)
        }

        // The sixth empty poll in a row clears the buffer and all statistics, including the loss
        // window and the first-packet time, so the grace period starts again.
        if (consecutiveLosses > MAX_CONSECUTIVE_LOSS) {
            // Too many consecutive losses — reset buffer to resync
            reset()
            return null // Return silence
        }

        // Return packet loss concealment audio
        return generateConcealmentAudio()
    }

    /**
     * Generate Packet Loss Concealment (PLC) audio data.
     *
     * Repeats the last valid packet; returns null if there is none.
     */
    private fun generateConcealmentAudio(): ByteArray? {
        // The count goes up even when there is no last packet and null is returned.
        totalPacketsConcealed++

        return lastValidPacket
    }

    /**
     * Provide a fade gain multiplier to apply during PLC.
     * Returns a value 0.0f-1.0f that the output should be multiplied by.
     *
     * @return Gain to apply to concealment audio (1.0 = full volume, 0.0 = silence)
     */
    fun plcFadeGain(): Float {
        // consecutiveLosses is read as it stands after getNextPacket. The first concealed packet
        // plays at full volume, the second at 0.6 and every later one at 0.3.
        return when (consecutiveLosses) {
            0, 1 -> 1.0f       // Full volume
            2 -> 0.6f           // Start fading
            else -> 0.3f        // Low
        }
    }

    /**
     * Attenuate audio data by a gain factor (0.0–1.0)
     */
    private fun attenuateAudio(data: ByteArray, factor: Float): ByteArray {
        val output = ByteArray(data.size)
        for (i in data.indices step 2) {
            if (i + 1 < data.size) {
                // Samples are little-endian 16-bit: the low byte is masked to stop sign extension
                // and the high byte keeps the sign. An odd trailing byte stays zero in the output.
                val sample = ((data[i + 1].toInt() shl 8) or (data[i].toInt() and 0xFF)).toShort()
                val attenuated = (sample * factor).toInt().coerceIn(-32768, 32767).toShort()
                output[i] = (attenuated.toInt() and 0xFF).toByte()
                output[i + 1] = (attenuated.toInt() shr 8).toByte()
            }
        }
        return output
    }

    /**
     * Generate comfort noise (very low amplitude noise instead of pure silence).
     */
    private fun generateComfortNoise(): ByteArray {
        val samples = 320 // 20ms at 16kHz mono
        val output = ByteArray(samples * 2) // 16-bit PCM
        for (i in 0 until samples) {
            // Very low amplitude random noise (±100 out of 32768 = -50dB)
            val noise = ((Math.random() * 200 - 100).toInt()).toShort()
            output[i * 2] = (noise.toInt() and 0xFF).toByte()
            output[i * 2 + 1] = (noise.toInt() shr 8).toByte()
        }
        return output
    }

    // Loss rate tracking for quality assessment (last N packets)
    private val recentLossWindow = ArrayDeque<Boolean>(50)
    private val LOSS_WINDOW_SIZE = 50

    private fun pushToLossWindow(received: Boolean) {
        recentLossWindow.addLast(received)
        if (recentLossWindow.size > LOSS_WINDOW_SIZE) {
            recentLossWindow.removeFirst()
        }
    }

    /**
     * Adjust the target buffer depth
     */
    private fun updateJitterEstimate() {
        // Adaptive depth adjustment based on network conditions
        if (consecutiveLosses > 0) {
            // Increase buffer depth on packet loss
            currentDepthMs = (currentDepthMs + 10).coerceAtMost(maxDepthMs)
        } else if (buffer.size > currentDepthMs / PACKET_DURATION_MS * 1.5) {
            // Decrease buffer depth when stable and buffering too much
            currentDepthMs = (currentDepthMs - 10).coerceAtLeast(minDepthMs)
        }
    }

    // Duplicate tracking for Long sequence numbers
    private val seenSequencesLong = mutableSetOf<Long>()
    private val maxSeenSize = 100

    /**
     * Reset buffer to initial state
     */
    fun reset() {
        buffer.clear()
        expectedSequence = -1
        lastPlayedSequence = -1
        consecutiveLosses = 0
        lastValidPacket = null
        seenSequencesLong.clear()
        recentLossWindow.clear()
        currentDepthMs = targetDepthMs
        totalPacketsReceived = 0
        totalPacketsLost = 0
        totalPacketsPlayed = 0
        totalPacketsConcealed = 0
        firstPacketReceivedTime = 0
    }

    /**
     * Check if a packet with the given sequence has been received recently
     */
    fun hasPacket(sequenceNumber: Long): Boolean {
        return seenSequencesLong.contains(sequenceNumber)
    }

    /**
     * Get current buffer depth in packets
     */
    fun getBufferDepth(): Int = buffer.size

    /**
     * Get current buffer depth in milliseconds
     */
    fun getBufferDepthMs(): Int = buffer.size * PACKET_DURATION_MS

    /**
     * Get packet loss ratio (relative to packets processed, not received)
     */
    fun getPacketLossRatio(): Float {
        // Lost packets include gaps and counted empty polls, so one missing sequence can be
        // counted both as a gap and as empty polls.
        val total = totalPacketsReceived + totalPacketsLost
        return if (total > 0) {
            totalPacketsLost.toFloat() / total
        } else {
            0f
        }
    }

    /**
     * Network quality classification based on the recent loss window.
     */
    fun getNetworkQuality(): NetworkQuality {
        // Fewer than 5 samples always reports EXCELLENT.
        if (recentLossWindow.size < 5) return NetworkQuality.EXCELLENT
        val lost = recentLossWindow.count { !it }
        val lossRatio = lost.toFloat() / recentLossWindow.size
        return when {
            lossRatio < 0.01 -> NetworkQuality.EXCELLENT  // <1% loss
            lossRatio < 0.03 -> NetworkQuality.GOOD       // 1-3% loss
            lossRatio < 0.05 -> NetworkQuality.FAIR       // 3-5% loss
            lossRatio < 0.1 -> NetworkQuality.POOR        // 5-10% loss
            else -> NetworkQuality.VERY_POOR              // >10% loss
        }
    }

    /**
     * Get buffer statistics
     */
    fun getStats(): JitterBufferStats {
        return JitterBufferStats(
            bufferDepth = buffer.size,
            bufferDepthMs = getBufferDepthMs(),
            targetDepthMs = currentDepthMs,
            packetsReceived = totalPacketsReceived,
            packetsLost = totalPacketsLost,
            packetsPlayed = totalPacketsPlayed,
            lossRatio = getPacketLossRatio(),
            quality = getNetworkQuality(),
            packetsConcealed = totalPacketsConcealed
        )
    }
}
