/*
 * The one accessor resolves MessageRepository from the SingletonComponent, so the receiver gets
 * the application graph's binding for it without field injection.
 */
package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.repository.MessageRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * What [NotificationActionReceiver] takes from the application's singleton graph: the system
 * creates the receiver itself, so it reads these through EntryPointAccessors.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface NotificationActionReceiverEntryPoint {
    fun messageRepository(): MessageRepository
}
