/*
 * Draws the entry at a list index as a ChannelRow with isMember always true, using the Group's
 * name and member key count; a click passes that Group to onChannelClick.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalvodor.messenger.data.model.Group

class ChannelsTabChannelItem(private val items: List<Any?>, private val onChannelClick: (Group) -> Unit) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast fails for any entry that is not a Group, null included.
        val channel = items[index] as Group
        ChannelRow(
            channelName = channel.name,
            memberCount = channel.memberPublicKeys.size,
            isMember = true,
            onClick = { onChannelClick(channel) },
        )
    }
}
