package com.jalvodor.messenger.data.model

/**
 * Only PENDING is the starting state; the other five are all set later.
 */
enum class ScheduledCallStatus {
    PENDING,          // Scheduled, waiting to trigger
    ACCEPTED,         // Peer accepted the call
    DECLINED,         // Peer declined
    COMPLETED,        // Call happened
    MISSED,           // Nobody answered at scheduled time
    CANCELLED         // I cancelled it
}
