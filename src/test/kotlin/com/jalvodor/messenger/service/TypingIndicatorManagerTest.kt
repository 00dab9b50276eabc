/*
 * Types one character as Alice and checks that Bob's manager then reports Alice as typing, with
 * the indicator carried by the relay. Bob's relay listener decrypts each message with the sender's
 * key and passes typing messages to his manager; the test fetches from the relay until the
 * indicator shows.
 */
package com.jalvodor.messenger.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.network.vps.VPSMessage
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs against the relay stand-in (stubs/relay) on loopback, started by [RelayStandIn] when `oshi.vps.url` names none.
 */
@RunWith(RobolectricTestRunner::class)
class TypingIndicatorManagerTest {

    @Test
    fun typingShowsAtThePeerThroughTheRelay() = runBlocking {
        RelayStandIn.ensure()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val alice = CryptoManager().apply { generateKeyPair() }
        val bob = CryptoManager().apply { generateKeyPair() }
        val bobClient = VPSClient(bob)
        val bobTyping = TypingIndicatorManager(context, bob, bobClient)
        bobClient.addMessageListener { message: VPSMessage ->
            val content = bob.decryptMessageToString(message.encryptedContent, message.senderPublicKey)
            if (bobTyping.isTypingMessage(content)) bobTyping.handleIncomingTypingIndicator(content, message.senderPublicKey)
        }

        // One character typed in Alice's chat with Bob starts her indicator.
        TypingIndicatorManager(context, alice, VPSClient(alice)).onTextChanged(bob.exportPublicKeyBase64(), "h")

        // The indicator is sent in the background; poll the relay until it lands.
        repeat(50) {
            // return@runBlocking ends the test body as soon as Alice shows as typing, skipping the
            // remaining fetches.
            if (bobTyping.isTyping(alice.exportPublicKeyBase64())) return@runBlocking
            bobClient.fetchMessages()
            delay(100)
        }
        // Reached only after 50 fetches without the indicator; it checks once more after the last
        // one.
        assertTrue(bobTyping.isTyping(alice.exportPublicKeyBase64()))
    }
}
