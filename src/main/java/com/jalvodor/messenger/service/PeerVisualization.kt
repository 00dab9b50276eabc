package com.jalvodor.messenger.service

// === Data Models ===
data class PeerVisualization(val id: String, val name: String, val platform: String, val connectionType: ConnectionType, val signalStrength: Int, val distance: Float)
