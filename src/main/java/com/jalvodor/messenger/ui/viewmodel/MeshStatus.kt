package com.jalvodor.messenger.ui.viewmodel

/**
 * OFFLINE is the only state without a comment here.
 */
enum class MeshStatus {
    SEARCHING,      // Looking for peers
    CONNECTED,      // Connected to peers
    PEERS_FOUND,    // Found but not connected
    OFFLINE
}
