/*
 * Draws a discovered group at a list index as a ChannelRow with isMember false, showing its
 * groupName and memberCount; a click passes it to onJoinChannel.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.jalvodor.messenger.service.GroupManager

class ChannelsTabDiscoveredGroupItem(private val items: List<Any?>, private val onJoinChannel: (GroupManager.DiscoveredGroup) -> Unit) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast fails for any entry that is not a DiscoveredGroup, null included.
        val discovered = items[index] as GroupManager.DiscoveredGroup
        ChannelRow(
            channelName = discovered.groupName,
            memberCount = discovered.memberCount,
            isMember = false,
            onClick = { onJoinChannel(discovered) },
        )
    }
}
