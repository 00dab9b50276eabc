package com.jalvodor.messenger.service

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Handles a newly available network while a call is connecting or active.
 * Reconnects call signaling and checks the UDP path with a keepalive.
 */
internal suspend fun EnhancedCallManager.onNetworkChangedAvailable() {
    val state = _callState.value
    // Only acts during a connecting or active call; otherwise a network change is ignored.
    if (state != CallState.IN_CALL && state != CallState.CONNECTING) return

    // Reconnect WebSocket for call signals
    try {
        // Each step has its own try block, so a failed reconnect does not stop the keepalive.
        vpsClient.connectCallWebSocket()
        Log.d("EnhancedCallManager", "WebSocket reconnected after network change")
    } catch (e: Exception) {
        Log.w("EnhancedCallManager", "WebSocket reconnect failed after network change: ${e.message}")
    }

    // Send a keepalive to verify UDP connectivity on the new network
    try {
        sendKeepalive()
        Log.d("EnhancedCallManager", "Keepalive sent after network change")
    } catch (e: Exception) {
        Log.w("EnhancedCallManager", "Keepalive failed after network change: ${e.message}")
    }

    // Update network stats with fresh reading from the new network
    delay(1000) // Brief settling time for the new network path
    // Rechecked after the delay because the call may have ended or still be connecting.
    if (_callState.value == CallState.IN_CALL) {
        val newQuality = jitterBuffer.getNetworkQuality()
        _connectionQuality.value = newQuality
    }
}
