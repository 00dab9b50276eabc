/*
 * Describes one call planned with a peer: when it happens, how early to remind, and its current
 * status.
 */
package com.jalvodor.messenger.data.model

import java.util.UUID

/**
 * Each instance gets a random UUID id and creation time unless given one.
 */
data class ScheduledCall(
    val id: String = UUID.randomUUID().toString(),
    val peerPublicKey: String,          // who to call
    val peerName: String,
    val scheduledTime: Long,            // epoch millis
    val isVideoCall: Boolean = false,
    val title: String = "",
    val notes: String = "",
    val reminderMinutes: Int = 15,      // remind X min before
    val isCreatedByMe: Boolean = true,
    val status: ScheduledCallStatus = ScheduledCallStatus.PENDING,
    val createdAt: Long = System.currentTimeMillis(),
    val notificationSent: Boolean = false
)
