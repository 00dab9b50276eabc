/*
 * Exposes three peer lists and a coarse status for the peers screen, drawn from the mesh manager
 * and the cross-platform mesh. Nearby peers are mapped into MeshPeer entries, and two collectors
 * started at construction keep a map of last-known peer addresses and a set of dropped peer ids.
 * The dropped set is built by diffing each connected-peers emission against the one before.
 * connectPeer and reconnectPeer look the peer up, in the nearby list or the address map, and run
 * the connection routine on the IO dispatcher; disconnectPeer closes the open TCP connection.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.network.mesh.ConnectionType
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.CrossPlatformPeer
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.MeshPeer
import com.jalvodor.messenger.network.mesh.MeshState
import com.jalvodor.messenger.network.mesh.connectPeerRoutine
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Peers of the local mesh for the peers screen: the ones connected, the ones found nearby and
 * not connected, and the ones that were connected and dropped (or were dropped by the user).
 */
@HiltViewModel
class PeersViewModel @Inject constructor(
    private val meshManager: MeshNetworkManager,
    private val crossPlatformMesh: CrossPlatformMesh
) : ViewModel() {

    /**
     * Passed through unchanged from the mesh manager.
     */
    val connectedPeers: StateFlow<List<MeshPeer>> = meshManager.connectedPeers

    /** Peers found over BLE or NSD that have no open connection. */
    val discoveredPeers: StateFlow<List<MeshPeer>> = crossPlatformMesh._crossPlatformPeers
        .map { peers -> peers.map { it.toMeshPeer() } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Public keys of peers that left the connected set; a key leaves this set again as soon as it
     * shows up as connected.
     */
    private val _disconnectedPeerIds = MutableStateFlow<Set<String>>(emptySet())
    val disconnectedPeerIds: StateFlow<Set<String>> = _disconnectedPeerIds.asStateFlow()

    /**
     * Checked in priority order, so a connected mesh wins even with peers nearby. For example,
     * IDLE with two nearby peers gives PEERS_FOUND, IDLE with none gives OFFLINE, and any other
     * unconnected state with none gives SEARCHING.
     */
    val meshStatus: StateFlow<MeshStatus> = combine(meshManager.meshState, discoveredPeers) { state, nearby ->
        when {
            state == MeshState.CONNECTED -> MeshStatus.CONNECTED
            nearby.isNotEmpty() -> MeshStatus.PEERS_FOUND
            state == MeshState.IDLE -> MeshStatus.OFFLINE
            else -> MeshStatus.SEARCHING
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MeshStatus.OFFLINE)

    /** Last address each peer was reached at, so a dropped peer can be dialled again. */
    private val knownPeers = mutableMapOf<String, CrossPlatformPeer>()

    init {
        viewModelScope.launch {
            // Addresses resolved over NSD name the peer's server port.
            crossPlatformMesh._crossPlatformPeers.collect { peers ->
                peers.filter { it.port != null }.forEach { knownPeers[it.publicKey] = it }
            }
        }
        viewModelScope.launch {
            // Starts empty, so the first emission marks nothing as dropped.
            var previous = emptySet<String>()
            crossPlatformMesh.connectedPeers.collect { peers ->
                peers.forEach { knownPeers.putIfAbsent(it.publicKey, it) }
                val current = peers.map { it.publicKey }.toSet()
                // Example: previous {A,B}, current {B,C}, stored {D} gives ({D}+{A})-{B,C} =
                // {A,D}.
                _disconnectedPeerIds.update { (it + (previous - current)) - current }
                previous = current
            }
        }
    }

    /** Dials a nearby peer; one known only over BLE has no address and stays nearby. */
    fun connectPeer(peer: MeshPeer) {
        // Returns without dialling if the peer has left the nearby list.
        val nearby = crossPlatformMesh._crossPlatformPeers.value.find { it.publicKey == peer.publicKey } ?: return
        viewModelScope.launch(Dispatchers.IO) { crossPlatformMesh.connectPeerRoutine(nearby) }
    }

    /** Closes the connection to [peer]; it is then listed as disconnected. */
    fun disconnectPeer(peer: MeshPeer) {
        // Does nothing when no TCP connection is held under the peer's key.
        crossPlatformMesh.tcpConnections[peer.publicKey]?.let { crossPlatformMesh.cleanupDeadConnection(it) }
    }

    /** Dials a dropped peer again at the address it was last reached at. */
    fun reconnectPeer(peerId: String) {
        // An id that neither collector has recorded has no entry, so nothing is dialled.
        val peer = knownPeers[peerId] ?: return
        viewModelScope.launch(Dispatchers.IO) { crossPlatformMesh.connectPeerRoutine(peer) }
    }

    /**
     * The public key fills both the first and second MeshPeer fields.
     */
    private fun CrossPlatformPeer.toMeshPeer() =
        MeshPeer(publicKey, publicKey, displayName, ConnectionType.CROSS_PLATFORM)
}
