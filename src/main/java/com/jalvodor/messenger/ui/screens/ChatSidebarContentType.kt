/*
 * Maps a list index to a content type by applying the given per-chat function to the chat at that
 * index.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel

internal class ChatSidebarContentType(
    private val contentType: (AIChatViewModel.AIChat) -> Any?,
    private val items: List<AIChatViewModel.AIChat>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
