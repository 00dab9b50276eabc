/*
 * Exercises VPSClient against a live relay on loopback, with two fresh identities per test because
 * JUnit builds a new instance for each test. It covers text messages, call signals and the call id
 * they set, audio routed by call, IPFS envelopes announced through the queue, and the results when
 * no relay answers.
 */
package com.jalvodor.messenger.network.vps

import com.jalvodor.messenger.network.encryption.CryptoManager
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs against the relay stand-in (stubs/relay) on loopback, started by [RelayStandIn] when `oshi.vps.url` names none.
 */
@RunWith(RobolectricTestRunner::class)
class VPSClientTest {

    private val alice = CryptoManager().apply { generateKeyPair() }
    private val bob = CryptoManager().apply { generateKeyPair() }
    private val aliceKey = alice.exportPublicKeyBase64()
    private val bobKey = bob.exportPublicKeyBase64()

    /**
     * Ensures the relay first, since VPSClient reads oshi.vps.url when it is built, as the last
     * test relies on.
     */
    private fun relayClient(crypto: CryptoManager): VPSClient {
        RelayStandIn.ensure()
        return VPSClient(crypto)
    }

    @Test
    fun textMessageReachesTheOtherIdentityThroughTheRelay() = runBlocking {
        val bobClient = relayClient(bob)
        val received = mutableListOf<VPSMessage>()
        // fetchMessages hands each message to the registered listeners, so received fills up
        // during the fetch.
        bobClient.addMessageListener { received.add(it) }

        assertTrue(relayClient(alice).sendMessage(bobKey, "hello bob"))
        bobClient.fetchMessages()

        val message = received.single()
        assertEquals(aliceKey, message.senderPublicKey)
        // The content stays encrypted through the relay. Only Bob's key pair, together with
        // Alice's public key, recovers the text.
        assertEquals("hello bob", bob.decryptMessageToString(message.encryptedContent, message.senderPublicKey))
    }

    @Test
    fun callSignalReachesTheOtherIdentityThroughTheRelay() = runBlocking {
        val payload = alice.encryptCallSignal("offer".toByteArray(), bobKey)
        val signal = CallSignal("call-1", aliceKey, CallSignalType.CALL_REQUEST, payload, System.currentTimeMillis())

        // Alice's signal is queued at the relay before Bob's client exists. Polling then delivers
        // it and makes call-1 Bob's current call.
        assertTrue(relayClient(alice).sendCallSignal(bobKey, signal))
        val bobClient = relayClient(bob)
        val got = bobClient.pollCallSignals().single()

        assertEquals(CallSignalType.CALL_REQUEST, got.type)
        assertEquals("call-1", bobClient.currentCallId)
        assertEquals("offer", String(bob.decryptCallSignal(got.payload, got.senderPublicKey)))
    }

    @Test
    fun anotherCallersRequestAndEndLeaveTheActiveCallWhileAnOwnRequestStartsANewOne() = runBlocking {
        val carol = CryptoManager().apply { generateKeyPair() }
        val carolKey = carol.exportPublicKeyBase64()
        val bobClient = relayClient(bob)
        val carolClient = relayClient(carol)
        // Bob's accept makes call-A his current call before Carol rings.
        bobClient.sendCallSignal(aliceKey, CallSignal("call-A", bobKey, CallSignalType.CALL_ACCEPT, ByteArray(0), 0L))

        carolClient.sendCallSignal(bobKey, CallSignal("call-B", carolKey, CallSignalType.CALL_REQUEST, ByteArray(0), 0L))
        carolClient.sendCallSignal(bobKey, CallSignal("call-B", carolKey, CallSignalType.CALL_END, ByteArray(0), 0L))
        // Both of Carol's signals arrive, yet neither her request nor her end for call-B replaces
        // call-A.
        assertEquals(2, bobClient.pollCallSignals().size)
        assertEquals("call-A", bobClient.currentCallId)

        // A group call sends requests only, and never ends the one before.
        bobClient.sendCallSignal(carolKey, CallSignal("group-1", bobKey, CallSignalType.CALL_REQUEST, ByteArray(0), 0L))
        assertEquals("group-1", bobClient.currentCallId)
    }

    @Test
    fun audioWithoutRecipientGoesToTheOtherSideOfTheCall() = runBlocking {
        val aliceClient = relayClient(alice)
        val bobClient = relayClient(bob)
        aliceClient.sendCallSignal(bobKey, CallSignal("call-2", aliceKey, CallSignalType.CALL_REQUEST, ByteArray(0), 0L))
        // The packet holds 40 bytes, 0 through 39, so any change shows in assertArrayEquals.
        val packet = ByteArray(40) { it.toByte() }

        // No recipient is named. The relay sends the audio to the other party of call-2, as set by
        // Alice's request, and never back to Alice.
        assertTrue(aliceClient.sendCallAudio("call-2", packet))

        assertArrayEquals(packet, bobClient.receiveCallAudioPackets("call-2").single())
        assertTrue(aliceClient.receiveCallAudioPackets("call-2").isEmpty())
    }

    @Test
    fun envelopeQueuedOnIpfsReachesTheListener() = runBlocking {
        val aliceClient = relayClient(alice)
        val bobClient = relayClient(bob)
        val envelope = """{"v":2,"envelope":"AAAA","nonce":"BBBB","hint":"g123"}"""
        // uploadToIPFS yields the content id, which notifyVPSQueue then queues for Bob.
        val cid = aliceClient.uploadToIPFS(envelope)!!

        assertTrue(aliceClient.notifyVPSQueue(bobKey, cid))
        val message = bobClient.fetchMessages().single()

        assertEquals(cid, message.id)
        assertEquals(aliceKey, message.senderPublicKey)
        // The message id is the CID, and its content is the envelope unchanged.
        assertEquals(envelope, String(message.encryptedContent))
    }

    @Test
    fun unreachableRelayGivesFailuresNotCrashes(): Unit = runBlocking {
        // Binding and closing port 0 yields a port that nothing listens on.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val saved = System.getProperty("oshi.vps.url")
        System.setProperty("oshi.vps.url", "http://127.0.0.1:$port")
        // The unreachable URL is set only around construction and restored in finally, so later
        // tests keep the real relay.
        val client = try { VPSClient(alice) } finally {
            if (saved == null) System.clearProperty("oshi.vps.url") else System.setProperty("oshi.vps.url", saved)
        }

        // Sending, uploading and pushing report failure through their return values, while call
        // signals and fetching throw IOException.
        assertFalse(client.sendMessage(bobKey, "hello bob"))
        assertNull(client.uploadToIPFS("{}"))
        assertFalse(client.sendVoIPPush(bobKey, aliceKey, "Alice", "call-3", false))
        assertThrows(IOException::class.java) {
            runBlocking { client.sendCallSignal(bobKey, CallSignal("call-3", aliceKey, CallSignalType.CALL_END, ByteArray(0), 0L)) }
        }
        assertThrows(IOException::class.java) { runBlocking { client.fetchMessages() } }
    }
}
