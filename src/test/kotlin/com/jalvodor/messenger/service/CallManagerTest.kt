/*
 * Builds two CallManagers from real VPSClient, mesh and database parts, each started under its own
 * key. The test checks that a call placed by one rings at the other over the relay, and that a
 * second call from the caller is refused. Every manager made is cleaned up after the test.
 */
package com.jalvodor.messenger.service

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Two CallManagers, as AppModule builds them, signalling through the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner::class)
class CallManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val managers = mutableListOf<CallManager>()

    /**
     * initialize starts the manager under its public key, and managers records it for cleanUp.
     */
    private fun callManager(crypto: CryptoManager): CallManager {
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        return CallManager(context, VPSClient(crypto), MeshNetworkManager(context, crypto, mesh), crypto,
            AppDatabase.getInstance(context)).also {
            it.initialize(crypto.exportPublicKeyBase64())
            managers += it
        }
    }

    @After
    fun cleanUp() = managers.forEach { it.cleanup() }

    @Test
    fun outgoingCallRingsAtThePeerAndASecondCallIsRefused() = runBlocking {
        // The relay must exist before any VPSClient is built, since the client reads its URL at
        // that point.
        RelayStandIn.ensure()
        val alice = CryptoManager().apply { generateKeyPair() }
        val bob = CryptoManager().apply { generateKeyPair() }
        val aliceCalls = callManager(alice)
        val bobCalls = callManager(bob)

        assertTrue(aliceCalls.startCall(bob.exportPublicKeyBase64(), "Bob").isSuccess)

        // Bob's manager polls the relay for call signals about once a second.
        val deadline = System.currentTimeMillis() + 10_000
        // Waits up to 10 s, checking every 50 ms.
        while (bobCalls.callState.value != CallState.RINGING && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(CallState.RINGING, bobCalls.callState.value)
        assertEquals(alice.exportPublicKeyBase64(), bobCalls.currentCall.value!!.peerPublicKey)
        // While the first call is in progress, a second startCall fails.
        assertTrue(aliceCalls.startCall(bob.exportPublicKeyBase64(), "Bob").isFailure)
    }
}
