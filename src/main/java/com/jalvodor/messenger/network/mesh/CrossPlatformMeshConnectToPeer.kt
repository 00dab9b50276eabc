package com.jalvodor.messenger.network.mesh

import android.util.Log
import java.io.DataOutputStream
import java.net.InetSocketAddress

private const val TAG = "CrossPlatformMesh"

fun CrossPlatformMesh.connectPeerRoutine(
    peer: CrossPlatformPeer
) {
    try {
        Log.d(TAG, "🔗 Connecting to ${peer.displayName} at ${peer.ipAddress}:${peer.port}")
        
        val socket = java.net.Socket()
        // Throws if port is null, and the catch below then reports it as a failed connection.
        socket.connect(
            InetSocketAddress(peer.ipAddress, peer.port!!),
            10000  // 10 second timeout
        )
        
        // Socket and stream are keyed by public key, so a second connect to the same peer replaces
        // the earlier entries.
        tcpConnections[peer.publicKey] = socket
        
        val outputStream = socket.getOutputStream()
        val output = DataOutputStream(outputStream)
        outputStreams[peer.publicKey] = output
        
        // Add to connected peers
        val currentPeers = _connectedPeers.value.toMutableList()
        // The duplicate check keeps one entry per public key in the connected list.
        if (!currentPeers.any { it.publicKey == peer.publicKey }) {
            currentPeers.add(peer)
            _connectedPeers.value = currentPeers
        }
        
        // Remove from discovered (now connected)
        val discoveredPeers = _crossPlatformPeers.value.toMutableList()
        // Entries matching by IP are dropped too, since the same device may have been discovered
        // under another key.
        discoveredPeers.removeAll { it.publicKey == peer.publicKey || (it.ipAddress != null && it.ipAddress == peer.ipAddress) }
        _crossPlatformPeers.value = discoveredPeers
        
        Log.d(TAG, "✅ Connected to ${peer.displayName}")

        // Send our identity right away on the new connection and remember
        // that it has been sent to this peer.
        sentIdentityTo.add(peer.publicKey)
        // Any failure here is caught below and only logged; the socket stays in the maps.
        sendIdentity(output)

        // Start reading incoming data from this socket
        handleIncomingConnection(socket)
        
    } catch (e: Exception) {
        Log.e(TAG, "❌ Failed to connect to ${peer.displayName}: ${e.message}")
    }
}
