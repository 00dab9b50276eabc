/*
 * Runs real MeshNetworkManager and CrossPlatformMesh pairs inside one Robolectric JVM, and each
 * test node owns its own key pair, mesh and manager. The announce helper acts as the network: it
 * feeds one node's registered NSD service to every discoverer on loopback. waitUntil then polls
 * until both sides list each other. The tests check encrypted delivery, the IOException for
 * unknown keys, the routing of group ads, the dropping of a stopped peer, and BLE discovery. Every
 * node that was started is stopped after each test.
 */
package com.jalvodor.messenger.network.mesh

import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.p2p.WifiP2pManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import java.io.IOException
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MeshNetworkManagerTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Holds everything one simulated device needs. tcpPort 0 lets several meshes listen in one JVM
     * without a fixed port.
     */
    private class Node(context: Context, val name: String) {
        val crypto = CryptoManager().apply { generateKeyPair() }
        val key: String = crypto.exportPublicKeyBase64()
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val manager = MeshNetworkManager(context, crypto, mesh)
    }

    private val nodes = mutableListOf<Node>()

    /**
     * Adds the node to nodes before starting it, so stopNodes still stops it if start or a later
     * step throws.
     */
    private fun node(name: String) = Node(context, name).also { nodes += it; it.manager.start(name) }

    @After
    fun stopNodes() = nodes.forEach { it.manager.stop() }

    /** Plays the network's part: every discoverer finds [node]'s NSD service, resolved on loopback. */
    private fun announce(node: Node) {
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java))
        val query = NsdServiceInfo().apply { serviceName = node.name; serviceType = CrossPlatformMesh.NSD_SERVICE_TYPE }
        val info = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(query))!!
        nsd.getDiscoveryListeners(CrossPlatformMesh.NSD_SERVICE_TYPE)!!.forEach { it.onServiceFound(info) }
        info.host = InetAddress.getLoopbackAddress()
        nsd.getResolveListeners(info)!!.forEach { it.onServiceResolved(info) }
    }

    /**
     * Polls the condition every 20 ms and fails the test with "timed out" once 5 s pass without it
     * holding.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    /**
     * Only Alice is announced, so Bob's discovery connects to her. The wait needs each peer list
     * to hold the other's key, which shows that the one connection carries identities both ways.
     */
    private fun connectedPair(): Pair<Node, Node> {
        val alice = node("Alice")
        val bob = node("Bob")
        announce(alice)
        waitUntil {
            alice.manager.connectedPeers.value.any { it.publicKey == bob.key } &&
                bob.manager.connectedPeers.value.any { it.publicKey == alice.key }
        }
        return alice to bob
    }

    private fun text(from: Node, body: String) =
        MeshMessage("m1", MessageType.TEXT_MESSAGE, from.key, from.name, body, System.currentTimeMillis())

    @Test
    fun encryptedMessageCrossesLoopbackMeshToRecipientCallback() {
        val (alice, bob) = connectedPair()
        val received = LinkedBlockingQueue<MeshMessage>()
        val frames = LinkedBlockingQueue<CrossPlatformMessage>()
        alice.manager.addMessageCallback { received.add(it) }
        alice.mesh.addMessageCallback { frames.add(it) }

        // Bob encrypts for Alice's key. Alice's manager callback should see the plaintext, while
        // her mesh callback sees only the frame as it crossed the link.
        runBlocking { bob.manager.sendMessageToPublicKey(alice.key, text(bob, "hello alice")) }

        val message = received.poll(5, TimeUnit.SECONDS)!!
        assertEquals("hello alice", message.payload)
        assertEquals(MessageType.TEXT_MESSAGE, message.type)
        // The raw frame's payload must not contain the plaintext, which shows the text was
        // encrypted before it reached the mesh.
        assertFalse(frames.poll(5, TimeUnit.SECONDS)!!.payload.contains("hello alice"))
        // Alice learned Bob's name only from his identity frame.
        assertEquals("Bob", alice.mesh.getConnectedPeers().value.single().displayName)
        waitUntil { alice.manager.meshState.value == MeshState.CONNECTED }
        // Starting the manager also registers a WifiDirectReceiver for Wi-Fi Direct peer changes.
        assertTrue(shadowOf(context as Application).registeredReceivers.any {
            it.broadcastReceiver is WifiDirectReceiver && it.intentFilter.hasAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
        })
    }

    @Test
    fun sendToUnreachableKeyThrowsSoCallersFallBack() {
        val (_, bob) = connectedPair()
        // Carol's key belongs to no node, so no mesh link can reach it.
        val carolKey = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()

        assertFalse(bob.mesh.isPeerReachable(carolKey))
        assertThrows(IOException::class.java) {
            runBlocking { bob.manager.sendMessageToPublicKey(carolKey, text(bob, "hi")) }
        }
    }

    @Test
    fun groupAdBroadcastReachesAdCallbackNotMessageCallback() {
        val (alice, bob) = connectedPair()
        val ads = LinkedBlockingQueue<String>()
        val messages = LinkedBlockingQueue<CrossPlatformMessage>()
        bob.mesh.addGroupAdCallback { ads.add(it) }
        bob.mesh.addMessageCallback { messages.add(it) }

        // The PUBLIC_GROUP_AD type routes the payload to group-ad callbacks only. messages is
        // checked once the ad has arrived.
        alice.mesh.broadcastToAllPeers("""{"groupId":"g1"}""", "PUBLIC_GROUP_AD")

        assertEquals("""{"groupId":"g1"}""", ads.poll(5, TimeUnit.SECONDS))
        assertTrue(messages.isEmpty())
    }

    @Test
    fun peerThatStopsIsDroppedAndStateFallsBack() {
        val (alice, bob) = connectedPair()

        // Stopping Alice closes her side. Bob must then drop her from his peers and from
        // reachability, and fall back from CONNECTED to DISCOVERING.
        alice.manager.stop()

        waitUntil { bob.manager.connectedPeers.value.isEmpty() }
        assertFalse(bob.mesh.isPeerReachable(alice.key))
        waitUntil { bob.manager.meshState.value == MeshState.DISCOVERING }
    }

    @Test
    fun bleAdvertOfMeshServiceListsNearbyPeerWithoutAddress() {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // Builds the 128-bit service UUID in little-endian byte order. The low 64 bits are written
        // first, each long least-significant byte first, so the UUID's 16 bytes come out reversed.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(CrossPlatformMesh.SERVICE_UUID.leastSignificantBits)
            .putLong(CrossPlatformMesh.SERVICE_UUID.mostSignificantBits).array()
        // parseFromBytes is called reflectively. Each field is length-prefixed: 17 is 1 type byte
        // plus the 16 UUID bytes, and 4 is 1 type byte plus the 3 bytes of "Bob".
        val record = ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java)
            .invoke(null, byteArrayOf(17, 0x07) + uuid + byteArrayOf(4, 0x09) + "Bob".toByteArray()) as ScanRecord
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        // The shadow scanner hands results in the air to each scan whose filter they match.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -50, 0L))

        val alice = node("Alice")
        // Runs the scan callbacks queued on the main looper, so the advert is handled before the
        // peers are read.
        shadowOf(Looper.getMainLooper()).idle()

        val peer = alice.mesh._crossPlatformPeers.value.single()
        assertEquals("Bob", peer.displayName)
        // A peer found only by BLE has no TCP port.
        assertEquals(null, peer.port)
    }
}
