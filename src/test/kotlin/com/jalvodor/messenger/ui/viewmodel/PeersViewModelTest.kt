/*
 * Runs two mesh nodes in one process and checks what Alice's PeersViewModel shows as Bob connects,
 * is disconnected and reconnects. node() wires each Node's own key pair, mesh, manager and view
 * model, then starts the manager; the @After hook stops every manager it recorded. Connections
 * start through announceOnLoopback, and every result is polled with awaitOnMainLooper because the
 * view model's flows change asynchronously.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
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

@RunWith(RobolectricTestRunner::class)
class PeersViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Inner so each node can reach the test's context; the node's public key string is what the
     * other side's view model reports as the peer's publicKey.
     */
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

    @Test
    fun peerThatConnectsOverTheMeshIsListedAsConnected() {
        val alice = node("Alice")
        val bob = node("Bob")
        awaitOnMainLooper { alice.viewModel.meshStatus.value == MeshStatus.SEARCHING }

        announceOnLoopback(context, bob.name)

        // Once connected, the peer is no longer listed as nearby.
        awaitOnMainLooper {
            alice.viewModel.connectedPeers.value.isNotEmpty() && alice.viewModel.meshStatus.value == MeshStatus.CONNECTED &&
                alice.viewModel.discoveredPeers.value.isEmpty()
        }
        // single() also fails if Bob is listed twice.
        val peer = alice.viewModel.connectedPeers.value.single()
        assertEquals("Bob", peer.displayName)
        assertEquals(bob.key, peer.publicKey)
    }

    @Test
    fun disconnectedPeerIsListedAndReconnects() {
        val alice = node("Alice")
        val bob = node("Bob")
        announceOnLoopback(context, bob.name)
        // Bob must also see Alice as reachable, so the disconnect below acts on a link that both
        // ends hold.
        awaitOnMainLooper { alice.viewModel.meshStatus.value == MeshStatus.CONNECTED && bob.mesh.isPeerReachable(alice.key) }

        alice.viewModel.disconnectPeer(alice.viewModel.connectedPeers.value.single())

        // Comparing with setOf(bob.key) also fails if any other key is listed as disconnected.
        awaitOnMainLooper { alice.viewModel.disconnectedPeerIds.value == setOf(bob.key) && alice.viewModel.connectedPeers.value.isEmpty() }

        alice.viewModel.reconnectPeer(bob.key)

        // Reconnecting must do both things: list Bob as connected again and drop him from the
        // disconnected set.
        awaitOnMainLooper { alice.viewModel.connectedPeers.value.any { it.publicKey == bob.key } && alice.viewModel.disconnectedPeerIds.value.isEmpty() }
    }
}
