package com.jalvodor.messenger.service

/**
 * Handle audio data from VPS.
 * Uses the current call's peerPublicKey as the sender; does nothing when there is no current call or peer key.
 */
internal class EnhancedCallManagerStartCall2_1(private val manager: EnhancedCallManager, private val packet: ByteArray) {
    operator fun invoke() {
        // The sender is always the current call's peer, never taken from the packet.
        val authorizedPeer = manager._currentCall.value?.peerPublicKey ?: return
        manager.handleAudioData(packet, authorizedPeer)
    }
}
