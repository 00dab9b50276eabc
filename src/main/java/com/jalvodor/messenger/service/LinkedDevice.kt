package com.jalvodor.messenger.service

/**
 * Another device of the same user, linked for multi-device sync.
 */
data class LinkedDevice(
    val deviceId: String,
    val deviceName: String,
    val publicKey: String,
    val linkedAt: Long
)
