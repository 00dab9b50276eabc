/*
 * Defines the Room entity for a bot, one row per bot in the "bots" table, keyed by a random UUID
 * string.
 */
package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only token, name, username and ownerPublicKey must be supplied. The defaults for id and
 * createdAt are computed when the object is built, not when the row is inserted.
 */
@Entity(tableName = "bots")
data class OSHIBot(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val token: String,
    val name: String,
    val username: String,
    val description: String = "",
    val avatarEmoji: String = "🤖",
    val type: String = "automation",
    val isEnabled: Boolean = true,
    val permissions: String = "",
    val webhookURL: String? = null,
    val scriptContent: String? = null,
    val assignedGroups: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val lastActivity: Long? = null,
    val messagesSent: Int = 0,
    val ownerPublicKey: String
)
