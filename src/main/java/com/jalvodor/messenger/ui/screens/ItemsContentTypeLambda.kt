package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.Conversation

// Maps a list index to the content type of the conversation at that position
private class ItemsContentTypeLambda(
    private val contentType: (Conversation) -> Any?,
    private val items: List<Conversation>,
    ) : Function1<Int, Any?> {
    /**
     * Index must be within items; the content type may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
