/*
 * Sync states: idle, in progress, or failed with a message.
 */
package com.jalvodor.messenger.service

/**
 * Status of sync operations
 */
sealed class SyncStatus {
    object Idle : SyncStatus()
    object Syncing : SyncStatus()
    data class Error(val message: String) : SyncStatus()
}
