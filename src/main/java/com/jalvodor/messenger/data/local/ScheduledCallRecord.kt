package com.jalvodor.messenger.data.local

/**
 * Plain holder: status and myResponse are free-form strings, so nothing here limits their values.
 */
data class ScheduledCallRecord(
    val id: String,
    val creatorPublicKey: String,
    val peerPublicKey: String,
    val scheduledTime: Long,
    val timezone: String,
    val isVideoCall: Boolean,
    val status: String,
    val myResponse: String,
    val createdAt: Long
)
