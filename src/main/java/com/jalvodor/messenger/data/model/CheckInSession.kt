/*
 * Holds a check-in toward a destination whose deadline is the estimated arrival plus any extra
 * minutes added by extend. The derived values read the clock on every access, so they change over
 * time. Each mark method sets a status and stamps lastUpdateTime.
 */
package com.jalvodor.messenger.data.model

import java.util.UUID

/**
 * Check-in session towards a destination, tracked against an arrival deadline.
 */
data class CheckInSession(
    val id: String = UUID.randomUUID().toString(),
    val contactPublicKey: String,
    val destinationLatitude: Double,
    val destinationLongitude: Double,
    val destinationAddress: String,
    val transportMode: TransportMode,
    val startTime: Long = System.currentTimeMillis(),
    var estimatedArrivalTime: Long, // timestamp in millis
    var extraTimeMinutes: Int = 0,
    var status: CheckInStatus = CheckInStatus.active,
    var lastUpdateTime: Long = System.currentTimeMillis(),
    var warningShownAt: Long? = null
) {
    val effectiveDeadline: Long
        get() = estimatedArrivalTime + (extraTimeMinutes * 60 * 1000L)

    val remainingTimeMs: Long
        get() = effectiveDeadline - System.currentTimeMillis()

    val isOverdue: Boolean
        get() = remainingTimeMs < 0

    val formattedRemainingTime: String get() {
        // Clamped at zero, so an overdue session shows "0 min" rather than a negative time.
        val remainingMs = Math.max(0L, remainingTimeMs)
        // For example, 5,400,000 ms gives 1 hour and 90 % 60 = 30 minutes, shown as "1h 30m",
        // while 2,700,000 ms shows "45 min".
        val hours = (remainingMs / 3600000).toInt()
        val minutes = ((remainingMs / 60000) % 60).toInt()

        return if (hours > 0) {
            "${hours}h ${minutes}m"
        } else {
            "${minutes} min"
        }
    }

    fun extend(minutes: Int) {
        extraTimeMinutes += minutes
        lastUpdateTime = System.currentTimeMillis()
    }

    fun markArrived() {
        status = CheckInStatus.arrived
        lastUpdateTime = System.currentTimeMillis()
    }

    fun markCancelled() {
        status = CheckInStatus.cancelled
        lastUpdateTime = System.currentTimeMillis()
    }

    fun markEmergency() {
        status = CheckInStatus.emergency
        lastUpdateTime = System.currentTimeMillis()
    }

    /**
     * Recording the warning also sets the status to expired.
     */
    fun markWarningShown() {
        warningShownAt = System.currentTimeMillis()
        status = CheckInStatus.expired
        lastUpdateTime = System.currentTimeMillis()
    }
}
