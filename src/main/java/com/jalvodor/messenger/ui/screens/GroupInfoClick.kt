/*
 * Wraps a group-info callback as a no-argument click handler that hands over the conversation's
 * Group.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation

internal class GroupInfoClick(
    private val onGroupInfo: (Group) -> Unit,
    private val conversation: GroupConversation,
) : () -> Unit {
    override fun invoke() = onGroupInfo(conversation.group)
}
