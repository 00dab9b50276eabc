/*
 * Zero-argument action that calls onConnectPeer with the peer captured at construction.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.mesh.MeshPeer

internal class ConnectPeerAction(
    private val onConnectPeer: (MeshPeer) -> Unit,
    private val peer: MeshPeer
) : Function0<Unit> {
    override fun invoke() {
        onConnectPeer(peer)
    }
}
