package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * BotTrigger — defines a condition under which a bot fires its response.
 */
@Entity(tableName = "bot_triggers")
data class BotTrigger(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val botId: String,
    val type: String = "keyword",
    val condition: String,
    val responseTemplate: String,          // reply text
    val isActive: Boolean = true
)
