package com.jalvodor.messenger.network.ipfs

import kotlinx.serialization.Serializable

/**
 * Received IPFS message (tracked for deletion)
 */
@Serializable
data class ReceivedIPFSMessage(
    val ipfsHash: String,
    val senderPublicKey: String,
    val receivedAt: Long,
    val isDeleted: Boolean
)
