package com.jalvodor.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Emits all values of the message flow for the contact with the given public key. */
class MessagesForContactEmitter(private val viewModel: ChatViewModel) {
    /**
     * The call suspends until the repository flow completes, so an endless flow holds the caller
     * here.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pk: String,
    ) {
        collector.emitAll(viewModel.messageRepository.getMessagesForContact(pk))
    }
}
