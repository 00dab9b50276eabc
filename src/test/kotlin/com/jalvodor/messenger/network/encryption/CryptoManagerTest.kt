/*
 * Checks CryptoManager's pairwise encryption between fresh identities. A message sealed by one
 * identity to another's public key opens with the recipient's identity and the sender's public
 * key, fails for any third identity, and call signals use keys apart from message keys.
 */
package com.jalvodor.messenger.network.encryption

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CryptoManagerTest {

    private fun identity() = CryptoManager().apply { generateKeyPair() }

    @Test
    fun messageFromOneIdentityDecryptsAtTheOther() {
        val alice = identity()
        val bob = identity()

        val sealed = alice.encryptMessage("hello bob", bob.exportPublicKeyBase64())

        assertEquals("hello bob", bob.decryptMessageToString(sealed, alice.exportPublicKeyBase64()))
    }

    @Test
    fun thirdIdentityCannotDecrypt() {
        val alice = identity()
        val bob = identity()
        val eve = identity()
        val sealed = alice.encryptMessage("hello bob", bob.exportPublicKeyBase64())

        // Eve has the sender's public key but not Bob's key pair, so decryption must throw.
        assertThrows(Exception::class.java) { eve.decryptMessage(sealed, alice.exportPublicKeyBase64()) }
    }

    @Test
    fun callSignalKeysDifferFromMessageKeys() {
        val alice = identity()
        val bob = identity()
        val signal = alice.encryptCallSignal("offer".toByteArray(), bob.exportPublicKeyBase64())

        assertEquals("offer", String(bob.decryptCallSignal(signal, alice.exportPublicKeyBase64())))
        // Bob can open the signal with decryptCallSignal, yet the same bytes throw in
        // decryptMessage, so the two paths derive different keys.
        assertThrows(Exception::class.java) { bob.decryptMessage(signal, alice.exportPublicKeyBase64()) }
    }
}
