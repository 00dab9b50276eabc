package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Message sent to/from a bot.
 */
@Entity(tableName = "bot_messages")
data class BotMessage(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val botId: String,
    val groupId: String? = null,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFromBot: Boolean = true
)
