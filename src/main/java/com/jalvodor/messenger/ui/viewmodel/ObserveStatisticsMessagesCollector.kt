package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Message

import kotlinx.coroutines.flow.FlowCollector

private object ObserveStatisticsMessagesCollector : FlowCollector<List<Message>> {
    /**
     * Receives message lists but updates no state.
     */
    override suspend fun emit(value: List<Message>) {}
}
