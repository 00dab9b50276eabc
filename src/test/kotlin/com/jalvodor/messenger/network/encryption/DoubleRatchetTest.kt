/*
 * Checks DoubleRatchet sessions between two identities. Alice starts session s1 as initiator
 * toward Bob's key, Bob answers as responder, and each test passes messages between the two
 * sessions. The tests cover chain keys advancing per message, a fresh ratchet key after a reply,
 * out-of-order delivery through skipped keys, and a tampered header failing without changing the
 * session.
 */
package com.jalvodor.messenger.network.encryption

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DoubleRatchetTest {

    private val aliceCrypto = CryptoManager().apply { generateKeyPair() }
    private val bobCrypto = CryptoManager().apply { generateKeyPair() }
    private val alice = DoubleRatchet(aliceCrypto)
    private val bob = DoubleRatchet(bobCrypto)
    private val aliceSession = alice.initializeAsInitiator("s1", bobCrypto.exportPublicKeyBase64())
    private val bobSession = bob.initializeAsResponder("s1", aliceCrypto.exportPublicKeyBase64())

    /**
     * Helpers turn text into bytes and back, so the tests compare strings.
     */
    private fun DoubleRatchet.send(session: RatchetSession, text: String) = encrypt(session, text.toByteArray())
    private fun DoubleRatchet.open(session: RatchetSession, message: IOSRatchetMessage) = String(decrypt(session, message))

    @Test
    fun messagesRoundTripBothWaysAndKeysAdvance() {
        val chainBefore = aliceSession.sendingChainKey
        val first = alice.send(aliceSession, "hi bob")
        // The sending chain key changes with every encrypted message.
        assertFalse(chainBefore.contentEquals(aliceSession.sendingChainKey))
        assertEquals("hi bob", bob.open(bobSession, first))

        val aliceRatchetKey = aliceSession.ourRatchetPublicKey
        // Opening Bob's reply makes Alice take a ratchet step.
        assertEquals("hi alice", alice.open(aliceSession, bob.send(bobSession, "hi alice")))
        // Bob's reply carried a new ratchet key, so Alice's next message goes out on a new one too.
        val second = alice.send(aliceSession, "again")
        assertFalse(aliceRatchetKey.contentEquals(second.header.publicKey))
        // A new ratchet key restarts the message count at 0.
        assertEquals(0, second.header.messageNumber)
        // Passing through toJSON and fromJSON checks that the wire form keeps everything Bob needs
        // to decrypt.
        assertEquals("again", bob.open(bobSession, IOSRatchetMessage.fromJSON(second.toJSON())))
    }

    @Test
    fun outOfOrderMessagesDecryptWithSkippedKeys() {
        val m0 = alice.send(aliceSession, "zero")
        val m1 = alice.send(aliceSession, "one")
        val m2 = alice.send(aliceSession, "two")

        assertEquals("two", bob.open(bobSession, m2))
        // Opening m2 first stores keys for the two skipped messages, 0 and 1. Each later open uses
        // and removes one key, leaving 0.
        assertEquals(2, bobSession.skippedMessageKeys.size)
        assertEquals("zero", bob.open(bobSession, m0))
        assertEquals("one", bob.open(bobSession, m1))
        assertEquals(0, bobSession.skippedMessageKeys.size)
    }

    @Test
    fun tamperedMessageFailsAndLeavesSessionUsable() {
        val m0 = alice.send(aliceSession, "zero")
        // Only the header changes: message number 0 becomes 5.
        val forged = m0.copy(header = m0.header.copy(messageNumber = 5))

        assertThrows(Exception::class.java) { bob.decrypt(bobSession, forged) }
        // Bob has received nothing yet, so finding no ratchet key after the failed decrypt shows
        // the session was left as it was, and the genuine m0 still opens.
        assertNull(bobSession.theirRatchetPublicKey)
        assertEquals("zero", bob.open(bobSession, m0))
    }
}
