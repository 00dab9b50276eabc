/*
 * Records one sent message: its IPFS hash, recipient key, send time and delivery state.
 */
package com.jalvodor.messenger.network.ipfs

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the encoder and decoder for this class; deliveredAt may be null.
 */
@Serializable
data class SentIPFSMessage(
    val ipfsHash: String,
    val messageId: String,
    val recipientPublicKey: String,
    val sentAt: Long,
    val isDelivered: Boolean,
    val deliveredAt: Long?,
    val isGroupMessage: Boolean
)
