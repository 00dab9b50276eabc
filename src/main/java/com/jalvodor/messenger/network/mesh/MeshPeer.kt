package com.jalvodor.messenger.network.mesh

/**
 * Represents a discovered or connected mesh network peer.
 */
data class MeshPeer(
    val id: String,
    val publicKey: String,
    val displayName: String,
    val connectionType: ConnectionType,
    val lastSeen: Long = System.currentTimeMillis()
)
