/*
 * Adapts a conversation into a no-argument click callback that forwards the conversation's
 * participant public key.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.data.model.Conversation

internal class ConversationItemClick(
    private val onConversationClick: (String) -> Unit,
    private val conversation: Conversation,
    ) : Function0<Unit> {
    override fun invoke() {
        onConversationClick(conversation.participantPublicKey)
    }
}
