package com.jalvodor.messenger.network.web

/**
 * Web browser session information.
 */
data class WebSession(
    val sessionId: String,
    val browserName: String,
    val browserOS: String,
    val connectedAt: Long,
    val lastActive: Long,
    val isActive: Boolean
)
