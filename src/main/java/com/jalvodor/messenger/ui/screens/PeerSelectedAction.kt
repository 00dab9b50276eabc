package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.mesh.MeshPeer

/**
 * Click action for a nearby peer item: passes the peer to the selection callback.
 */
private class PeerSelectedAction(
    private val onPeerSelected: (MeshPeer) -> Unit,
    private val peer: MeshPeer
) : Function0<Unit> {
    /**
     * Reports the peer captured at construction, so each item's click names its own peer.
     */
    override fun invoke() {
        onPeerSelected(peer)
    }
}
