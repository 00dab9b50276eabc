/*
 * Immutable snapshot of peer counts, connection types, latency, message totals and a health score.
 */
package com.jalvodor.messenger.service

data class NetworkStats(
    val healthScore: Int,
    val totalPeers: Int,
    val directConnections: Int,
    val relayConnections: Int,
    val androidPeers: Int,
    val iosPeers: Int,
    val averageLatency: Int,
    val messagesSent: Long,
    val messagesReceived: Long
)
