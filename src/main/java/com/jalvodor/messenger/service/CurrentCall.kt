package com.jalvodor.messenger.service

/**
 * Represents the current active call
 */
data class CurrentCall(
    val callId: String,
    val peerPublicKey: String,
    val peerName: String,
    val peerProfilePicture: ByteArray? = null,
    val isOutgoing: Boolean,
    val isVideoCall: Boolean,
    val startTime: Long
)
