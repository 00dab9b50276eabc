package com.jalvodor.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/** Emits all values of the contact flow for the given public key. */
class ContactEmitter(private val viewModel: ChatViewModel) {
    /**
     * The call suspends until the repository flow completes, so an endless flow holds the caller
     * here.
     */
    suspend operator fun invoke(
        collector: FlowCollector<Any?>,
        pk: String,
    ) {
        collector.emitAll(viewModel.messageRepository.getContact(pk))
    }
}
