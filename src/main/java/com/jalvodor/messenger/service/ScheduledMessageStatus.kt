package com.jalvodor.messenger.service

/**
 * Delivery state of a scheduled message.
 */
enum class ScheduledMessageStatus {
    PENDING,
    SENT,
    CANCELLED,
    FAILED
}
