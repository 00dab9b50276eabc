package com.jalvodor.messenger.data.model

/**
 * Status of a check-in session.
 */
enum class CheckInStatus {
    /**
     * These lowercase constant names are exactly what name() returns and valueOf() accepts.
     */
    active,
    arrived,
    expired,
    cancelled,
    emergency
}
