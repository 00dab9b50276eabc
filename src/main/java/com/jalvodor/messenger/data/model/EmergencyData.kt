package com.jalvodor.messenger.data.model

/**
 * Emergency information: last known location and device state
 */
data class EmergencyData(
    val lastKnownLatitude: Double,
    val lastKnownLongitude: Double,
    val lastLocationTime: Long,
    val batteryLevel: Double,  // 0.0 - 1.0
    val isCharging: Boolean,
    val networkType: String,
    val deviceName: String,
    val lastMovementTime: Long?,  // Time of last movement detection
) {
    /**
     * Get battery percentage (0-100)
     */
    val batteryPercentage: Int
        get() = (batteryLevel * 100).toInt()

    /**
     * Get formatted battery string
     */
    val formattedBattery: String
        get() = "${batteryPercentage}%${if (isCharging) " \u26a1" else ""}"
}
