package com.jalvodor.messenger.data.model

import java.util.UUID

/**
 * BotTrigger — defines a condition under which a bot fires its response.
 */
data class BotTrigger(
    val id: String = UUID.randomUUID().toString(),
    val botId: String,
    val type: String = "keyword",
    val condition: String,
    val responseTemplate: String,          // reply text
    val isActive: Boolean = true
)
