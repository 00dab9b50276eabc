package com.jalvodor.messenger.ui.viewmodel

enum class PeerStatus {
    CONNECTED,      // Online & connected
    NEARBY,         // Discovered but not connected
    DISCONNECTED
}
