/*
 * Reminder data for a planned call, including minutes left before it.
 */
package com.jalvodor.messenger.data.model

data class ScheduledCallNotification(
    val callId: String,
    val peerName: String,
    val scheduledTime: Long,
    val isVideoCall: Boolean,
    val minutesUntilCall: Int
)
