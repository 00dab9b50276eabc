package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The map server's list of downloadable regions.
 */
@Serializable
data class MapManifest(
    val version: Int = 1,
    val regions: List<MapRegion> = emptyList(),
    @SerialName("last_updated") val lastUpdated: String = ""
)
