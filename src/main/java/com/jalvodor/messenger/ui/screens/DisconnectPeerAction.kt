/*
 * Zero-argument action that calls onDisconnectPeer with its captured peer; PeerItem remembers one
 * for each connected-peer row.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.mesh.MeshPeer

internal class DisconnectPeerAction(
    private val onDisconnectPeer: (MeshPeer) -> Unit,
    private val peer: MeshPeer
) : Function0<Unit> {
    override fun invoke() {
        onDisconnectPeer(peer)
    }
}
