package com.jalvodor.messenger.service

/**
 * Group call session tracking.
 */
data class GroupCallSession(
    val sessionId: String,
    val groupId: String,
    val groupName: String,
    val participants: List<String>,               // Participant public keys
    val initiatorKey: String,
    val myPublicKey: String,
    val isVideo: Boolean,
    val status: GroupCallStatus,
    val startedAt: Long = System.currentTimeMillis(),
    val joinedParticipants: Set<String> = emptySet()
)
