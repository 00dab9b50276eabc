package com.jalvodor.messenger.network.mesh

/**
 * Diagnostic snapshot of the mesh network health.
 */
data class MeshStats(
    val connectedPeers: Int,
    val discoveredPeers: Int,
    val knownRoutes: Int,
    val cachedMessageIds: Int,
    val maxHops: Int,
    /** Count of peers that are iOS devices. */
    val iosPeers: Int = 0,
    /** True if cross-platform identity exchange is enabled. */
    val crossPlatformEnabled: Boolean = false
)
