/*
 * Summarises a conversation with one participant by their key, alias, picture, last message,
 * unread count and presence flags. Equality and hashing are written by hand because the picture is
 * a ByteArray.
 */
package com.jalvodor.messenger.data.model

/**
 * Represents a conversation with a contact.
 */
data class Conversation(
    val participantPublicKey: String,
    val participantAlias: String,
    val participantProfilePicture: ByteArray?,
    val lastMessage: Message,
    val unreadCount: Int,
    val isTyping: Boolean = false,
    val isOnline: Boolean = false
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Conversation) return false

        if (participantPublicKey != other.participantPublicKey) return false
        if (participantAlias != other.participantAlias) return false
        // ByteArray != compares references, so identical pictures held in separate arrays make two
        // conversations unequal.
        if (participantProfilePicture != other.participantProfilePicture) return false
        if (lastMessage != other.lastMessage) return false
        if (unreadCount != other.unreadCount) return false
        if (isTyping != other.isTyping) return false
        if (isOnline != other.isOnline) return false

        return true
    }

    override fun hashCode(): Int {
        var result = participantPublicKey.hashCode()
        result = 31 * result + participantAlias.hashCode()
        // A null picture adds 0, otherwise the array contents are hashed, and each field is folded
        // in by multiplying the running result by 31.
        result = 31 * result + (participantProfilePicture?.contentHashCode() ?: 0)
        result = 31 * result + lastMessage.hashCode()
        result = 31 * result + unreadCount.hashCode()
        result = 31 * result + isTyping.hashCode()
        result = 31 * result + isOnline.hashCode()
        return result
    }
}
