package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.announceOnLoopback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PeersViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private inner class Node(val name: String) {
        val crypto = CryptoManager().apply { generateKeyPair() }
        val key: String = crypto.getPublicKeyString()
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val manager = MeshNetworkManager(context, crypto, mesh)
        val viewModel = PeersViewModel(manager, mesh)
    }

    private val nodes = mutableListOf<Node>()

    private fun node(name: String) = Node(name).also { nodes += it; it.manager.start(name) }

    @After
    fun stop() = nodes.forEach { it.manager.stop() }

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun peerThatConnectsOverTheMeshIsListedAsConnected() {
        val alice = node("Alice")
        val bob = node("Bob")
        waitUntil { alice.viewModel.meshStatus.value == MeshStatus.SEARCHING }

        announceOnLoopback(context, bob.name)

        waitUntil { alice.viewModel.connectedPeers.value.isNotEmpty() && alice.viewModel.meshStatus.value == MeshStatus.CONNECTED }
        val peer = alice.viewModel.connectedPeers.value.single()
        assertEquals("Bob", peer.displayName)
        assertEquals(bob.key, peer.publicKey)
        assertTrue(alice.viewModel.discoveredPeers.value.isEmpty())
    }

    @Test
    fun disconnectedPeerIsListedAndReconnects() {
        val alice = node("Alice")
        val bob = node("Bob")
        announceOnLoopback(context, bob.name)
        waitUntil { alice.viewModel.meshStatus.value == MeshStatus.CONNECTED }

        alice.viewModel.disconnectPeer(alice.viewModel.connectedPeers.value.single())

        waitUntil { alice.viewModel.disconnectedPeerIds.value == setOf(bob.key) }
        assertTrue(alice.viewModel.connectedPeers.value.isEmpty())

        alice.viewModel.reconnectPeer(bob.key)

        waitUntil { alice.viewModel.connectedPeers.value.any { it.publicKey == bob.key } }
        waitUntil { alice.viewModel.disconnectedPeerIds.value.isEmpty() }
    }
}
