package com.jalvodor.messenger.network.ipfs

/**
 * Cleanup statistics
 */
data class CleanupStatistics(
    val totalTracked: Int,
    val delivered: Int,
    val pending: Int,
    val expiringSoon: Int,
    val oldestMessage: Long?,
    val receivedPendingDeletion: Int
)
