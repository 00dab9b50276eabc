/*
 * Maps a list index to a content type by applying the given function to that peer.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.mesh.MeshPeer

class PeerContentTypeFunction(
    private val contentType: Function1<MeshPeer, Any?>,
    private val items: List<MeshPeer>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
