package com.jalvodor.messenger.data.model

import java.util.UUID

/**
 * Message sent to/from a bot.
 */
data class BotMessage(
    val id: String = UUID.randomUUID().toString(),
    val botId: String,
    val groupId: String? = null,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFromBot: Boolean = true
)
