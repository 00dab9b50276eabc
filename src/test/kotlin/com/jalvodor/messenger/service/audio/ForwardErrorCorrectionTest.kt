/*
 * Runs ForwardErrorCorrection as sender and as receiver: four packets with sequence numbers 8 to
 * 11 yield one parity packet, which rebuilds one missing packet of the group but not two.
 */
package com.jalvodor.messenger.service.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ForwardErrorCorrectionTest {

    /**
     * Four 20-byte packets whose byte i is seq * 31 + i, so each differs from the others; packet 2
     * starts 62, 63.
     */
    private val packets = List(4) { seq -> ByteArray(20) { (seq * 31 + it).toByte() } }

    private fun parity(): ByteArray {
        val sender = ForwardErrorCorrection()
        // The sender returns null until a group is complete; single asserts that four packets gave
        // exactly one parity packet.
        return packets.mapIndexedNotNull { seq, data -> sender.addPacketForEncoding(data, 8L + seq) }.single()
    }

    @Test
    fun oneLostPacketOfAGroupIsRebuiltFromParity() {
        val receiver = ForwardErrorCorrection()
        // Sequence 10, packet 2, is the one missing.
        listOf(0, 1, 3).forEach { receiver.storeReceivedPacket(packets[it], 8L + it) }

        receiver.processFECPacket(parity())

        assertArrayEquals(packets[2], receiver.tryRecover(10L))
    }

    @Test
    fun twoLostPacketsCannotBeRebuilt() {
        val receiver = ForwardErrorCorrection()
        // Sequences 9 and 10 are both missing.
        listOf(0, 3).forEach { receiver.storeReceivedPacket(packets[it], 8L + it) }

        receiver.processFECPacket(parity())

        assertNull(receiver.tryRecover(9L))
        assertNull(receiver.tryRecover(10L))
    }
}
