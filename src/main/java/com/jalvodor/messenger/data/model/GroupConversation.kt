package com.jalvodor.messenger.data.model

/**
 * A group as shown in the group list: its newest message and how many received messages are
 * still unread.
 */
data class GroupConversation(
    val group: Group,
    val lastMessage: GroupMessage?,
    val unreadCount: Int,
    /** Members currently typing, by public key */
    val typingMembers: Map<String, Boolean> = emptyMap()
)
