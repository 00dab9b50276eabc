package com.jalvodor.messenger.service

import android.content.Context
import android.media.AudioManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two EnhancedCallManagers, as AppModule builds them, calling each other through the relay
 * stand-in (stubs/relay); microphone, speaker and audio routing are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner::class)
class EnhancedCallManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val managers = mutableListOf<EnhancedCallManager>()

    /** Each side is a device of its own, with its own database. */
    private fun callManager(crypto: CryptoManager, database: AppDatabase = device()): EnhancedCallManager {
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        return EnhancedCallManager(context, VPSClient(crypto), MeshNetworkManager(context, crypto, mesh), mesh,
            crypto, database, VideoCallManager(context, crypto)).also {
            it.initialize(crypto.exportPublicKeyBase64(), "Alice")
            managers += it
        }
    }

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
    fun cleanUp() = managers.forEach { it.cleanup() }

    @Test
    fun callRingsIsAnsweredCarriesAudioAndEndsOnBothSides() = runBlocking {
        RelayStandIn.ensure()
        val alice = identity()
        val bob = identity()
        val aliceCalls = callManager(alice)
        val bobCalls = callManager(bob)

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

        aliceCalls.endCall()
        waitFor("Bob to see the hang-up") { bobCalls.callState.value != CallState.IN_CALL }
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

        calls.toggleMute()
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
        waitFor("Bob's phone to stop ringing") { bobCalls.callState.value != CallState.RINGING }
        aliceDevice.query("SELECT status FROM call_history WHERE peerPublicKey = ?", arrayOf(bobKey)).use {
            assertTrue(it.moveToFirst())
            assertEquals("NO_ANSWER", it.getString(0))
        }
    }
}
