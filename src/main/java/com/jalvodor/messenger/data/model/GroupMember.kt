package com.jalvodor.messenger.data.model

/**
 * A member picked for a group, with the name shown for them.
 */
data class GroupMember(
    val publicKey: String,
    val displayName: String,
    val isAdmin: Boolean = false
)
