package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A point of interest shown on the map.
 */
@Serializable
data class MapPOI(
    val id: String = "",
    val name: String = "",
    val category: POICategory = POICategory.OTHER,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val address: String = "",
    val phone: String = "",
    val website: String = "",

    /** Region id this POI belongs to. */
    @SerialName("region_id")
    val regionId: String = "",

    /** Free-form tags. */
    val tags: List<String> = emptyList(),
    val description: String = "",
    /** Where the POI came from (e.g. "chat" for a shared location). */
    val source: String = ""
)
