package com.jalvodor.messenger.data.model

/**
 * Coordinates default to 0.0, so a missing location reads as zero latitude and longitude.
 */
data class StreetResult(
    val name: String,
    val city: String = "",
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val highwayType: String = "", // residential, primary, etc.
)
