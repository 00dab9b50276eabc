package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message posted in a group.
 */
@Entity(tableName = "group_messages")
data class GroupMessage(
    @PrimaryKey
    val id: String,
    val groupId: String,
    /** Sender's public key ("system" for notices the app posts itself) */
    val senderPublicKey: String,
    /** Name shown for the sender */
    val senderName: String = "",
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val isFromMe: Boolean = false,
    val isRead: Boolean = false,
    /** Set on my own messages once a member reports having read them */
    val isReadByRecipient: Boolean = false,
    val isDeleted: Boolean = false,
    val mediaType: MediaType? = null,
    val mediaData: ByteArray? = null,
    val replyToId: String? = null,
    /** Reactions by member: public key to emoji, one per member */
    val reactions: Map<String, String> = emptyMap()
)
