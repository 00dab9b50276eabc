package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.Conversation

// Maps a list index to the key of the conversation at that position
private class ItemsKeyLambda(
    private val key: (Conversation) -> Any,
    private val items: List<Conversation>,
    ) : Function1<Int, Any> {
    /**
     * Index must be within items; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
