/*
 * Delivers a packet to the call's peer by call ID, trying the WebSocket send first.
 */
package com.jalvodor.messenger.service

internal suspend fun EnhancedCallManager.sendUpgradePacket(
    call: CurrentCall,
    packet: ByteArray
) {
    val sent = vpsClient.sendCallAudioViaWebSocket(call.callId, packet, call.peerPublicKey)
    // Only a failed WebSocket send falls back to sendCallAudio.
    if (!sent) {
        vpsClient.sendCallAudio(call.callId, packet, call.peerPublicKey)
    }
}
