/*
 * Maps a list index to a key by applying the given function to that peer.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.mesh.MeshPeer

class PeerKeyFunction(
    private val key: Function1<MeshPeer, Any>,
    private val items: List<MeshPeer>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
