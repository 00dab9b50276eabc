package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Message

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveStatisticsMessagesCollector(private val viewModel: SettingsViewModel) : FlowCollector<List<Message>> {
    /**
     * The message count is the size of each emitted list of all stored messages.
     */
    override suspend fun emit(value: List<Message>) {
        viewModel._messageCount.value = value.size
    }
}
