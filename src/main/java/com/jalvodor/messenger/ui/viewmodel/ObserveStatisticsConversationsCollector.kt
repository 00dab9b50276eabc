package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Conversation

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveStatisticsConversationsCollector(private val viewModel: SettingsViewModel) : FlowCollector<List<Conversation>> {
    override suspend fun emit(value: List<Conversation>) {
        // The chat count is the number of conversations in the emitted list, and an empty list
        // gives zero. The message count comes from ObserveStatisticsMessagesCollector.
        viewModel._chatCount.value = value.size
    }
}
