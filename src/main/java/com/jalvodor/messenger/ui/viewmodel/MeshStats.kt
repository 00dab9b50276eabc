/*
 * Holds four mesh figures together: three integer counts and a range kept as text.
 */
package com.jalvodor.messenger.ui.viewmodel

data class MeshStats(
    val connectedPeers: Int,
    val discoveredPeers: Int,
    val knownRoutes: Int,
    val maxRange: String
)
