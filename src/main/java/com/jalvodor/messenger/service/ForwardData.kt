package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.model.MediaType

/**
 * Immutable snapshot of forwarded message metadata.
 */
data class ForwardData(
    val originalContent: String,          // Original message content
    val originalSender: String,           // Original sender
    val originalTimestamp: Long,           // When the original message was sent
    val comment: String,                   // User comment added during forwarding
    val mediaType: MediaType?              // Media type if the forwarded message had media
)
