package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Emoji reaction to a message.
 */
@Entity(tableName = "message_reactions")
data class MessageReaction(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    /** Message being reacted to */
    val messageId: String,

    /** Who sent the reaction */
    val senderPublicKey: String,

    /** Emoji reaction */
    val emoji: String,

    /** Timestamp when reaction was added */
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Reactions are equal when their ids match, even if the emoji or timestamp differ. Each new
     * reaction gets a random UUID by default.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as MessageReaction
        return id == other.id
    }

    /**
     * This stays consistent with equals, which compares only the id.
     */
    override fun hashCode(): Int = id.hashCode()
}
