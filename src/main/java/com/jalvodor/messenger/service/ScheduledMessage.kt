package com.jalvodor.messenger.service

import java.util.UUID

/**
 * A message waiting to be sent at [scheduledTime] (epoch millis). Stored as JSON by
 * ScheduledMessageManager; the id names its delivery work.
 */
data class ScheduledMessage(
    val id: String = UUID.randomUUID().toString(),
    val recipientPublicKey: String,
    val content: String,
    val scheduledTime: Long,
    val tone: MessageTone = MessageTone.CASUAL,
    val isAiGenerated: Boolean = false,
    val status: ScheduledMessageStatus = ScheduledMessageStatus.PENDING
)
