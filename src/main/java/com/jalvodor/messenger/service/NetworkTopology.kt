/*
 * Snapshot of peer, connection and relay-node counts plus average latency; every field defaults to
 * zero.
 */
package com.jalvodor.messenger.service

data class NetworkTopology(
    val totalPeers: Int = 0,
    val directConnections: Int = 0,
    val relayConnections: Int = 0,
    val relayNodes: Int = 0,
    val androidPeers: Int = 0,
    val iosPeers: Int = 0,
    val averageLatency: Int = 0
)
