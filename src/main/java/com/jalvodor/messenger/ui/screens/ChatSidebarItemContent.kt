/*
 * Draws the chat at a given list index as a swipe-to-delete row, marked active when its id equals
 * the current chat id.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel

internal class ChatSidebarItemContent(
    private val items: List<AIChatViewModel.AIChat>,
    private val activeChatId: String,
    private val onSelectChat: (AIChatViewModel.AIChat) -> Unit,
    private val onDeleteChat: (AIChatViewModel.AIChat) -> Unit
) {

    @Composable
    operator fun LazyItemScope.invoke(index: Int) {

        val chat = items[index]
        val isActive = chat.id == activeChatId
        // The same bound lambda is reused across recompositions until the callback or the chat
        // changes, since both are the remember keys.
        val onSelect = remember(onSelectChat, chat) { { onSelectChat(chat) } }
        val onDelete = remember(onDeleteChat, chat) { { onDeleteChat(chat) } }

        SwipeToDeleteChatItem(chat = chat, isActive = isActive, onSelect = onSelect, onDelete = onDelete
        )
    }
}
