package com.jalvodor.messenger.network.web

/**
 * Web browser session information.
 */
data class WebSession(
    val sessionId: String,
    val deviceName: String,
    val deviceOS: String,
    val connectedAt: Long,
    val lastActive: Long,
    val isActive: Boolean
)
