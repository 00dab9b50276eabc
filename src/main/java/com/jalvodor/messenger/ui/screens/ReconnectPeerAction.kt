/*
 * Zero-argument action calling onReconnectPeer with its captured peer id; DisconnectedPeerItem
 * remembers one for each row.
 */
package com.jalvodor.messenger.ui.screens

internal class ReconnectPeerAction(
    private val onReconnectPeer: (String) -> Unit,
    private val peerId: String
) : Function0<Unit> {
    override fun invoke() {
        onReconnectPeer(peerId)
    }
}
