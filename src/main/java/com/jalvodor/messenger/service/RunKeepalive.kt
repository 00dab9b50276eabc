package com.jalvodor.messenger.service

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Sends keepalive pings for NAT hole maintenance while the call is connecting or active.
 */
internal suspend fun EnhancedCallManager.runKeepalive() {
    while (currentCoroutineContext().isActive) {
        val state = _callState.value
        // Runs through CONNECTING too, since the NAT mapping must be held open before the call is
        // up.
        if (state != CallState.IN_CALL && state != CallState.CONNECTING) break
        sendKeepalive()
        delay(3000) // Every 3 seconds
    }
}
