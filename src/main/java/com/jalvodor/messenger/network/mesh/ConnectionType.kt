package com.jalvodor.messenger.network.mesh

/**
 * Transport over which a mesh peer is reached.
 */
enum class ConnectionType {
    /**
     * Each constant names the transport a peer was reached over, not a capability the peer has.
     */
    NEARBY,
    WIFI_DIRECT,
    BLUETOOTH,
    CROSS_PLATFORM
}
