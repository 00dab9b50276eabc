package com.jalvodor.messenger.service

/**
 * A short-lived code shown on this device so another device can link to it.
 */
data class DeviceLinkCode(
    val code: String,
    val expiresAt: Long,
    val deviceId: String,
    val deviceName: String
)
