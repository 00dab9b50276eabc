/*
 * Sends a pin from Alice to Bob through the relay and checks that Bob's pin callback sees the
 * message ID and Alice's key. Bob's side is wired by hand: a relay listener decrypts each message
 * with the sender's key and passes action messages to his manager. Delivery only happens when Bob
 * fetches, so the test fetches from the relay until the callback fires.
 */
package com.jalvodor.messenger.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs against the relay stand-in (stubs/relay) on loopback, started by [RelayStandIn] when `oshi.vps.url` names none.
 */
@RunWith(RobolectricTestRunner::class)
class MessageActionsManagerTest {

    @Test
    fun pinReachesThePeerThroughTheRelay() = runBlocking {
        RelayStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val alice = CryptoManager().apply { generateKeyPair() }
        val bob = CryptoManager().apply { generateKeyPair() }
        val bobClient = VPSClient(bob)
        val bobActions = MessageActionsManager(context, bob, bobClient)
        // Pairs of message ID and the pinner's key, in arrival order.
        val pins = mutableListOf<Pair<String, String?>>()
        bobActions.addPinCallback { id, by -> pins.add(id to by) }
        bobClient.addMessageListener { message ->
            val content = bob.decryptMessageToString(message.encryptedContent, message.senderPublicKey)
            if (bobActions.isActionMessage(content)) bobActions.handleIncomingAction(content, message.senderPublicKey)
        }

        // Alice's manager has its own relay client and addresses Bob by his exported public key.
        MessageActionsManager(context, alice, VPSClient(alice)).pinMessageAndSync("m-1", bob.exportPublicKeyBase64())

        // The pin is sent in the background; poll the relay until it lands.
        repeat(50) {
            if (pins.isNotEmpty()) return@repeat
            bobClient.fetchMessages()
            delay(100)
        }
        // Exactly one pin, naming Alice as the pinner; a second delivery would fail this.
        assertEquals(listOf("m-1" to alice.exportPublicKeyBase64()), pins)
    }
}
