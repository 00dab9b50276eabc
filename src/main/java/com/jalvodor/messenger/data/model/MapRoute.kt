/*
 * Serializable route whose meter distance and second duration are turned into short display
 * strings.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.Serializable

@Serializable
data class MapRoute(
    val points: List<RoutePoint> = emptyList(),
    val distance: Double = 0.0, // meters
    val duration: Double = 0.0, // seconds
    val mode: RouteMode = RouteMode.DRIVING,
    val maneuvers: List<RouteManeuver> = emptyList()
) {
    val distanceFormatted: String
        get() = when {
            // From 1000 up shows one-decimal kilometers, e.g. 1500 gives "1.5 km".
            distance >= 1000 -> "%.1f km".format(distance / 1000)
            else -> "%.0f m".format(distance)
        }

    val durationFormatted: String
        get() {
            // Seconds truncate to whole minutes, e.g. 7290 gives 121 minutes, shown as "2h 1min".
            val totalMinutes = (duration / 60).toInt()
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            return if (hours > 0) "${hours}h ${minutes}min" else "$minutes min"
        }
}
