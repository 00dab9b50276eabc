package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.repository.MessageRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * What [ScheduledMessageWorker] takes from the application's singleton graph: WorkManager creates
 * the worker itself, so it reads these through EntryPointAccessors.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ScheduledMessageWorkerEntryPoint {
    fun scheduledMessageManager(): ScheduledMessageManager
    fun messageRepository(): MessageRepository
}
