/*
 * Forwards incoming audio packets to handleAudioData with the active call's peer key.
 */
package com.jalvodor.messenger.service

/**
 * Yields null and drops the packet when there is no current call.
 */
internal fun EnhancedCallManager.handleAudioPacket(packet: ByteArray) = _currentCall.value?.peerPublicKey?.let { handleAudioData(packet, it) }
