package com.jalvodor.messenger.service

/**
 * Data class for parsed reply messages.
 */
data class ReplyData(
    val originalMessageId: String,
    val originalContent: String,
    val originalSender: String,
    val replyContent: String
)
