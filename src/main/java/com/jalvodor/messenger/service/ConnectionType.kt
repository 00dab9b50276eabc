/*
 * Names the media routes a call can report; EnhancedCallManager picks CROSS_PLATFORM or VPS when a
 * call starts.
 */
package com.jalvodor.messenger.service

/**
 * Path a call's media takes: the local mesh (direct or relayed), the cross-platform mesh, the
 * relay server, a relay node or a Tor hidden service. Not the same as the mesh layer's own
 * network.mesh.ConnectionType.
 */
enum class ConnectionType {
    MESH_DIRECT,
    MESH,
    CROSS_PLATFORM,
    VPS,
    RELAY,
    TOR
}
