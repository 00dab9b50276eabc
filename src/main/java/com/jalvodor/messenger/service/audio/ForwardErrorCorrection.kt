package com.jalvodor.messenger.service.audio

import android.util.Log
import kotlin.experimental.xor

/**
 * Simple XOR-based Forward Error Correction (FEC).
 *
 * Every [groupSize] data packets, computes an XOR parity packet.
 * If exactly one packet in the group is lost (detected via missing sequence numbers),
 * it can be reconstructed from the parity packet + the remaining data packets.
 *
 * Overhead: 1 extra packet per [groupSize] packets (25% with groupSize=4).
 */
class ForwardErrorCorrection(private val groupSize: Int = 4) {

    companion object {
        private const val TAG = "FEC"
        const val FEC_PACKET_TYPE: Byte = 0xFE.toByte()
    }

    // Sender side
    private val currentGroup = mutableListOf<Pair<Long, ByteArray>>() // (seqNum, data)
    private var groupSequenceStart = 0L

    // Receiver side
    private val receivedGroups = HashMap<Long, MutableMap<Long, ByteArray>>() // groupStart -> {seqNum -> data}
    private val receivedFEC = HashMap<Long, ByteArray>() // groupStart -> xor parity
    private val groupSizes = HashMap<Long, Int>() // groupStart -> actual packets in group
    var packetsRecovered = 0L
        private set

    // ===== Sender =====

    /**
     * Add a packet for FEC tracking. Returns the FEC parity packet when a group is complete,
     * or null if the group isn't full yet.
     */
    fun addPacketForEncoding(data: ByteArray, sequenceNumber: Long): ByteArray? {
        if (currentGroup.isEmpty()) {
            // Groups start on multiples of groupSize so the header matches the receiver's key.
            if (sequenceNumber % groupSize != 0L) return null
            groupSequenceStart = sequenceNumber
        }

        currentGroup.add(sequenceNumber to data)

        // A partial group at stream end never produces parity and is kept until more packets
        // arrive or reset() is called.
        if (currentGroup.size >= groupSize) {
            val fecPacket = generateFECPacket()
            currentGroup.clear()
            return fecPacket
        }

        return null
    }

    private fun generateFECPacket(): ByteArray {
        if (currentGroup.isEmpty()) return ByteArray(0)

        // Find max packet size
        val maxLen = currentGroup.maxOf { it.second.size }
        val xorData = ByteArray(maxLen)

        // XOR all packets in the group
        for ((_, data) in currentGroup) {
            for (i in data.indices) {
                // Shorter packets act as zero-padded to maxLen, so the parity stays as long as the
                // longest packet.
                xorData[i] = xorData[i] xor data[i]
            }
        }

        // FEC packet format: [groupStart:8][groupSize:1][xorData:N]
        val fecPacket = ByteArray(8 + 1 + xorData.size)
        var offset = 0

        // Write group start sequence (8 bytes)
        for (i in 0 until 8) {
            // Big-endian, high byte first, matching the shl-8 loop in processFECPacket.
            fecPacket[offset++] = (groupSequenceStart shr (56 - i * 8)).toByte()
        }

        // Write group size
        fecPacket[offset++] = currentGroup.size.toByte()

        // Write XOR data
        System.arraycopy(xorData, 0, fecPacket, offset, xorData.size)

        return fecPacket
    }

    // ===== Receiver =====

    /**
     * Store a received data packet for potential FEC recovery.
     */
    fun storeReceivedPacket(data: ByteArray, sequenceNumber: Long) {
        // Groups align to multiples of groupSize, e.g. seq 10 with groupSize 4 lands in group 8.
        // The sender starts its groups on the same multiples, so this matches its parity header.
        val groupStart = (sequenceNumber / groupSize) * groupSize
        val group = receivedGroups.getOrPut(groupStart) { HashMap() }
        group[sequenceNumber] = data

        // Default expected group size to configured value; overridden when FEC arrives
        groupSizes.putIfAbsent(groupStart, groupSize)

        tryRecoverGroup(groupStart)

        // Cleanup old groups
        cleanupOldGroups(groupStart)
    }

    /**
     * Process a received FEC parity packet.
     */
    fun processFECPacket(fecData: ByteArray) {
        // Ten bytes is the 9-byte header plus at least one parity byte.
        if (fecData.size < 10) return // Too small

        var offset = 0
        // Read group start (8 bytes)
        var groupStart = 0L
        for (i in 0 until 8) {
            groupStart = (groupStart shl 8) or (fecData[offset++].toLong() and 0xFF)
        }

        // Read group size
        val gSize = fecData[offset++].toInt() and 0xFF

        // Read XOR data
        val xorData = fecData.copyOfRange(offset, fecData.size)
        receivedFEC[groupStart] = xorData
        // The size from the header overrides the groupSize default set in storeReceivedPacket.
        groupSizes[groupStart] = gSize

        // Parity may arrive after or before the data packets, so recovery is attempted from both
        // paths.
        tryRecoverGroup(groupStart)
    }

    private fun tryRecoverGroup(groupStart: Long) {
        val xorData = receivedFEC[groupStart] ?: return
        val group = receivedGroups[groupStart] ?: return
        val expectedSize = groupSizes[groupStart] ?: groupSize

        // Count received packets in this group
        val received = group.size
        // Recovery needs exactly one gap. With a full group there is nothing to rebuild, and with
        // two or more gaps the XOR cannot separate them.
        if (received != expectedSize - 1) return // Need exactly groupSize-1 packets (one is lost)

        // Find the missing sequence number
        val expectedSeqs = (groupStart until groupStart + expectedSize).toSet()
        val receivedSeqs = group.keys
        val missingSeqs = expectedSeqs - receivedSeqs
        if (missingSeqs.size != 1) return // Can only recover if exactly one is missing

        val missingSeq = missingSeqs.first()

        // Reconstruct: XOR all received packets + XOR data = missing packet
        val recovered = xorData.copyOf()
        for ((_, data) in group) {
            for (i in data.indices) {
                // Received packets longer than the parity payload are cut to its length. Shorter
                // ones leave the tail bytes as they were, so a recovered packet has the parity
                // length, which is the group's longest packet, with zero padding beyond the real
                // data.
                if (i < recovered.size) {
                    recovered[i] = recovered[i] xor data[i]
                }
            }
        }

        group[missingSeq] = recovered
        packetsRecovered++
        Log.d(TAG, "Recovered packet seq=$missingSeq via FEC (total recovered: $packetsRecovered)")
    }

    /**
     * Get a recovered packet at a specific sequence number.
     */
    fun tryRecover(missingSequence: Long): ByteArray? {
        // Uses the same alignment as storeReceivedPacket, so it returns received or recovered data
        // alike.
        val groupStart = (missingSequence / groupSize) * groupSize
        val group = receivedGroups[groupStart] ?: return null
        return group[missingSequence]
    }

    /**
     * Cleanup groups older than 10 * groupSize behind current.
     */
    private fun cleanupOldGroups(currentGroupStart: Long) {
        // Groups keyed more than ten group spans below the newest stored packet are dropped from
        // all three maps. E.g. current 100, groupSize 4 gives a cutoff of 60.
        val cutoff = currentGroupStart - (groupSize * 10)
        val keysToRemove = receivedGroups.keys.filter { it < cutoff }
        for (key in keysToRemove) {
            receivedGroups.remove(key)
            receivedFEC.remove(key)
            groupSizes.remove(key)
        }
    }

    fun reset() {
        currentGroup.clear()
        receivedGroups.clear()
        receivedFEC.clear()
        groupSizes.clear()
        packetsRecovered = 0
    }
}
