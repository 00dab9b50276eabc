package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A group chat: its members, admins and the symmetric key its messages are encrypted with.
 * Member and admin keys are base64 public keys; the creator is normally also the first admin.
 */
@Entity(tableName = "groups")
data class Group(
    @PrimaryKey
    val id: String,
    val name: String,
    val description: String = "",
    val creatorPublicKey: String,
    val memberPublicKeys: List<String>,
    val adminPublicKeys: List<String> = emptyList(),
    /** Group avatar image, null when none is set */
    val groupImage: ByteArray? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    /** Time of the last change made to the group (info, members, pins) */
    val lastActivity: Long = System.currentTimeMillis(),
    val isPublic: Boolean = false,
    val isMuted: Boolean = false,
    /** Raw AES key shared by the members, null until one is received */
    val encryptionKey: ByteArray? = null,
    val pinnedMessageId: String? = null
)
