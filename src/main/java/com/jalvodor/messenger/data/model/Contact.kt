/*
 * Defines a Room contact row keyed by public key, with optional picture and last-seen time and a
 * creation time defaulting to now.
 */
package com.jalvodor.messenger.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Represents a contact.
 */
@Entity(tableName = "contacts")
data class Contact(
    @PrimaryKey
    val publicKey: String,
    val alias: String,
    val profilePicture: ByteArray? = null,
    val isVerified: Boolean = false,
    val isBlocked: Boolean = false,
    val lastSeen: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
) {
    /**
     * Only publicKey counts, so two contacts with the same key but different aliases or pictures
     * are equal and hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Contact
        return publicKey == other.publicKey
    }

    override fun hashCode(): Int = publicKey.hashCode()
}
