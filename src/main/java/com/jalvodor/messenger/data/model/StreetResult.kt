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
) {
    /** The street as a map point, so it can be selected and routed to like a place. */
    fun toMapPOI(): MapPOI = MapPOI(
        id = "street_${name}_${lat}_${lon}",
        name = name,
        category = POICategory.OTHER,
        lat = lat,
        lon = lon,
        address = city,
        tags = listOf(highwayType).filter { it.isNotBlank() },
        source = "street",
    )
}
