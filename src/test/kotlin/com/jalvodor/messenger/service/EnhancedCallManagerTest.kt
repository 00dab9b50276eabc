package com.jalvodor.messenger.service

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.telecom.TelecomManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.announceOnLoopback
import com.jalvodor.messenger.network.vps.RelayStandIn
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/**
 * Two EnhancedCallManagers, as AppModule builds them, calling each other through the relay
 * stand-in (stubs/relay) or the loopback mesh; microphone, speaker, audio routing and Telecom are
 * Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class EnhancedCallManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val phones = mutableListOf<CallPhone>()

    /** Each side is a device of its own, with its own database. */
    private fun phone(name: String, crypto: CryptoManager = identity(), database: AppDatabase = device()) =
        CallPhone(context, name, crypto, database).also { phones += it }

    private fun callManager(crypto: CryptoManager, database: AppDatabase = device()) = phone("Alice", crypto, database).calls

    private fun device() = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

    private fun identity() = CryptoManager().apply { generateKeyPair() }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @After
    fun cleanUp() = phones.forEach { it.stop() }

    @Test
    fun callRingsIsAnsweredCarriesAudioAndEndsOnBothSides() = runBlocking {
        RelayStandIn.ensure()
        val alice = identity()
        val bob = identity()
        val aliceCalls = callManager(alice)
        val bobCalls = callManager(bob)
        // What each capture read asks of the microphone: CallManager's plain loop reads its whole
        // buffer, the jitter-buffered loop one 20 ms frame.
        val reads = ConcurrentHashMap.newKeySet<Int>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { reads += it }
        })

        assertTrue(aliceCalls.startCall(bob.exportPublicKeyBase64(), "Bob", false).isSuccess)
        assertEquals(CallState.RINGING, aliceCalls.callState.value)
        waitFor("Bob's phone to ring") { bobCalls.callState.value == CallState.RINGING }
        assertEquals(alice.exportPublicKeyBase64(), bobCalls.currentCall.value!!.peerPublicKey)

        bobCalls.acceptCall()
        val answeredAt = System.currentTimeMillis()
        assertEquals(CallState.IN_CALL, bobCalls.callState.value)
        waitFor("Alice to see the answer") { aliceCalls.callState.value == CallState.IN_CALL }
        // Frames Alice's microphone captured open at Bob's side.
        waitFor("Alice's audio at Bob") { bobCalls.lastAudioReceivedTime > answeredAt }
        // Only the jitter-buffered capture loop ever sends.
        assertEquals(setOf(960 * 2), reads)

        aliceCalls.endCall()
        // Bob's call is gone once his audio is stopped: a stop after the test would turn the next
        // test's speaker off (Robolectric keeps the speakerphone flag process-wide).
        waitFor("Bob to see the hang-up") { bobCalls.currentCall.value == null }
        waitFor("Alice's call to end") { aliceCalls.currentCall.value == null }
    }

    @Test
    fun muteAndSpeakerToggleTheCallsAudio() {
        val calls = callManager(identity())
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        calls.toggleMute()
        calls.toggleSpeaker()
        assertTrue(calls.isMuted.value)
        assertTrue(calls.isSpeakerOn.value)
        assertTrue(audioManager.isSpeakerphoneOn)

        // The picture-in-picture window's mute button, as MainActivity broadcasts it.
        context.sendBroadcast(Intent("com.jalvodor.messenger.call.TOGGLE_MUTE"))
        shadowOf(Looper.getMainLooper()).idle()
        calls.toggleSpeaker()
        assertFalse(calls.isMuted.value)
        assertFalse(audioManager.isSpeakerphoneOn)
    }

    @Test
    fun unansweredCallEndsWithNoAnswerOnBothSides() {
        RelayStandIn.ensure()
        val alice = identity()
        val bob = identity()
        val aliceDevice = device()
        val aliceCalls = callManager(alice, aliceDevice)
        val bobCalls = callManager(bob)
        val bobKey = bob.exportPublicKeyBase64()

        runBlocking { aliceCalls.startCall(bobKey, "Bob", false) }
        waitFor("Bob's phone to ring") { bobCalls.callState.value == CallState.RINGING }

        // The 45 s wait for an answer, on virtual time.
        runTest { aliceCalls.awaitAnswer() }

        waitFor("Alice's call to end") { aliceCalls.currentCall.value == null }
        waitFor("Bob's phone to stop ringing") { bobCalls.currentCall.value == null }
        aliceDevice.query("SELECT status FROM call_history WHERE peerPublicKey = ?", arrayOf(bobKey)).use {
            assertTrue(it.moveToFirst())
            assertEquals("NO_ANSWER", it.getString(0))
        }
    }

    @Test
    fun callBetweenMeshConnectedPeersRingsOverTheMesh() = runBlocking {
        RelayStandIn.ensure()
        val ana = phone("Ana")
        val bob = phone("Bob")
        ana.meshManager.start("Ana")
        bob.meshManager.start("Bob")
        announceOnLoopback(context, "Ana")
        waitFor("the mesh link") { ana.meshManager.connectedPeers.value.any { it.publicKey == bob.key } }

        // With Bob on the mesh, Ana's request goes over the mesh alone.
        assertTrue(ana.calls.startCall(bob.key, "Bob", false).isSuccess)
        waitFor("Bob's phone to ring") { bob.calls.callState.value == CallState.RINGING }
        assertEquals(ana.key, bob.calls.currentCall.value!!.peerPublicKey)
    }

    @Test
    fun declinedCallIsLoggedAsDeclinedOnTheCallersSide() = runBlocking {
        RelayStandIn.ensure()
        val ana = phone("Ana")
        val bob = phone("Bob")
        ana.calls.startCall(bob.key, "Bob", false)
        waitFor("Bob's phone to ring") { bob.calls.callState.value == CallState.RINGING }

        // A decline sends CALL_REJECT and then CALL_END; Ana's call ends once, as declined.
        bob.calls.declineCall()
        waitFor("Ana's call to end") { ana.calls.currentCall.value == null && ana.calls.callState.value == CallState.IDLE }
        assertEquals(listOf("DECLINED"), ana.callHistory(bob.key))
    }

    @Test
    fun telecomKnowsOfBothSidesOfACallAndItsHangUpEndsIt() = runBlocking {
        RelayStandIn.ensure()
        val telecom = shadowOf(context.getSystemService(TelecomManager::class.java))
        // The app registered its phone account as it started.
        assertTrue(OshiConnectionService.getPhoneAccountHandle(context) in telecom.allPhoneAccountHandles)
        val ana = phone("Ana")
        val bob = phone("Bob")

        ana.calls.startCall(bob.key, "Bob", false)
        waitFor("Bob's phone to ring through Telecom") { telecom.allIncomingCalls.isNotEmpty() }
        assertEquals(CallState.RINGING, bob.calls.callState.value)
        // Telecom's connection for Ana's call names the one she calls.
        assertEquals("Bob", telecom.allowOutgoingCall(telecom.onlyOutgoingCall)!!.callerDisplayName)
        val incoming = telecom.onlyIncomingCall
        assertEquals(ana.key, incoming.extras.getString(OshiConnectionService.EXTRA_CALLER_KEY))

        // Hanging up through Telecom's connection ends the call in the engine.
        telecom.allowIncomingCall(incoming)!!.onDisconnect()
        shadowOf(Looper.getMainLooper()).idle()
        waitFor("Bob's call to end") { bob.calls.currentCall.value == null }
    }
}
