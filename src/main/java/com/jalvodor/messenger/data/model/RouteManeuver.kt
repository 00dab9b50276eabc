/*
 * Serializable routing step whose defaults let decoding fill any missing field.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.Serializable

@Serializable
data class RouteManeuver(
    val instruction: String = "",
    val distance: Double = 0.0,
    val type: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0
)
