/*
 * Gives the pinned message for pk, or null if nothing is pinned or msgs lacks that id.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Message

internal fun pinnedMessage(
    pinnedMap: Map<String, String>,
    msgs: List<Message>,
    pk: String,
): Message? =
    pinnedMap[pk]?.let { pinnedId -> msgs.find { it.id == pinnedId } }
