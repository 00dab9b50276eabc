package com.jalvodor.messenger.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Emits whether each upstream map holds true for the view model's current public key. */
class PublicKeyEnabledFlow(
    private val upstream: Flow<Map<String, Any?>>,
    private val viewModel: ChatViewModel,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // The key is read per map, so a later public key change applies to following maps only;
        // missing keys, null or non-Boolean values give false.
        upstream.collect { map ->
            collector.emit(map[viewModel._publicKey.value] == true)
        }
    }
}
