/*
 * Wraps a group-click callback as a no-argument handler that passes the conversation's group ID.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.GroupConversation

internal class GroupItemClick(
    private val onGroupClick: (String) -> Unit,
    private val conversation: GroupConversation,
) : () -> Unit {
    override fun invoke() = onGroupClick(conversation.group.id)
}
