/*
 * Counts connected peers as the sum of both lists' sizes, so a peer in both lists counts twice.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.network.mesh.CrossPlatformPeer
import com.jalvodor.messenger.network.mesh.MeshPeer

suspend fun connectedPeersCount(androidPeers: List<MeshPeer>, iosPeers: List<CrossPlatformPeer>): Int {
    return androidPeers.size + iosPeers.size
}
