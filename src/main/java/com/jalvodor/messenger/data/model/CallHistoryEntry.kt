package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

// ════════════════════════════════════════════════════════════
// CALL HISTORY MODELS
// ════════════════════════════════════════════════════════════

@Entity(tableName = "call_history")
data class CallHistoryEntry(
    @PrimaryKey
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
