package com.jalvodor.messenger.network.mesh

/**
 * Cross-platform peer info
 */
data class CrossPlatformPeer(
    val publicKey: String,
    val displayName: String,
    val platform: String,
    val ipAddress: String?,
    val port: Int?
)
