package com.jalvodor.messenger.service

/**
 * Sends a VIDEO_PAUSED signal to the remote peer.
 */
internal class EnhancedCallManagerSendVideoPausedSignal1(private val manager: EnhancedCallManager, private val call: CurrentCall, private val packet: ByteArray) {
    /**
     * The signal packet goes out through the call-audio send methods as audioData, not through a
     * separate signal channel.
     */
    suspend operator fun invoke() {
        val callId = call.callId
        val peerPublicKey = call.peerPublicKey
        
        // Try WebSocket first, then fall back to sendCallAudio
        val sentViaWs = manager.vpsClient.sendCallAudioViaWebSocket(
            callId = callId,
            audioData = packet,
            recipientPublicKey = peerPublicKey
        )
        // The plain sendCallAudio path runs only when the WebSocket send returns false; the result
        // of the fallback send is not checked.
        if (!sentViaWs) {
            manager.vpsClient.sendCallAudio(
                callId = callId,
                audioData = packet,
                recipientPublicKey = peerPublicKey
            )
        }
    }
}
