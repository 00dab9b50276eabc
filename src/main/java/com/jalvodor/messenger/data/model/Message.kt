package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A single message.
 */
@Entity(tableName = "messages")
data class Message(
    /** UUID */
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    /** Sender's public key */
    val senderPublicKey: String,

    /** Recipient's public key */
    val recipientPublicKey: String,

    /** Plaintext content */
    val content: String,

    /** Encrypted content blob */
    val encryptedContent: ByteArray? = null,

    /** Timestamp (epoch ms) */
    val timestamp: Long = System.currentTimeMillis(),

    /** Is this from me? */
    val isFromMe: Boolean,

    /** Has this been read? */
    val isRead: Boolean = false,

    /** Has this been delivered? */
    val isDelivered: Boolean = false,

    /** Message delivery method used */
    val deliveryMethod: DeliveryMethod = DeliveryMethod.VPS,

    /** Media attachment type (null if text only) */
    val mediaType: MediaType? = null,

    /** Media attachment data */
    val mediaData: ByteArray? = null,

    /** ID of message this is replying to (null if not a reply) */
    val replyToId: String? = null,

    /** Whether this message has been deleted (marked for deletion) */
    val isDeleted: Boolean = false,

    /** Timestamp when message was edited (null if never edited) */
    val editedAt: Long? = null,

    /** Whether this message has been deleted by the sender for everyone */
    val isDeletedForEveryone: Boolean = false,

    /** Edited content (if message was edited) */
    val editedContent: String? = null,

    /** Whether this is a one-time "view once" media message */
    val isViewOnce: Boolean = false,

    /** Whether the recipient has opened this view-once message */
    val viewOnceOpened: Boolean = false,

    /** Timestamp when view-once message was opened */
    val viewOnceOpenedAt: Long? = null,

    /** Whether this message failed to send */
    val isFailed: Boolean = false
) {
    /**
     * Identity is the id alone, so a copy() with changed read, delivery or edit state still equals
     * the original. In sets, distinct() or map keys, the first-seen version is kept and later
     * updates are treated as duplicates. The ByteArray fields are left out of equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        // The cast cannot fail here, because the class check above has already passed.
        other as Message
        return id == other.id
    }

    /**
     * This must hash only the id, like equals does, so that equal messages land in the same hash
     * bucket.
     */
    override fun hashCode(): Int = id.hashCode()
}
