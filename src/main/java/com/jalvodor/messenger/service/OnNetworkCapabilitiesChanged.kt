package com.jalvodor.messenger.service

/**
 * Handles changed network capabilities: the interface is still up, but quality may have
 * changed, so a keepalive is sent to check the UDP path.
 */
internal suspend fun EnhancedCallManager.onNetworkCapabilitiesChanged() {
    // Lightweight check: is the UDP socket still functional?
    try {
        // Any failure is ignored, leaving the call state unchanged.
        sendKeepalive()
    } catch (e: Exception) {
        // Ignored
    }
}
