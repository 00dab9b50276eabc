package com.jalvodor.messenger.data.model

// ════════════════════════════════════════════════════════════
// CALL HISTORY MODELS
// ════════════════════════════════════════════════════════════

data class CallHistoryEntry(
    val callId: String,
    val peerPublicKey: String,
    val peerName: String,
    val isOutgoing: Boolean,
    val isVideoCall: Boolean,
    val startTime: Long,
    val endTime: Long? = null,
    val duration: Long = 0L,
    val status: CallStatus
)
