package com.jalvodor.messenger.ui.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only the non-empty strings of the upstream flow. */
class NonEmptyStringFlow2(private val upstream: Flow<String>) : Flow<String> {
    /**
     * Order is kept and nothing is buffered; an empty upstream, or one of only empty strings,
     * completes without emitting.
     */
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect { value -> if (value.isNotEmpty()) collector.emit(value) }
    }
}
