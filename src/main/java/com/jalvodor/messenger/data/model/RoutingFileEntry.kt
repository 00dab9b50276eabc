/*
 * Describes one downloadable routing region as JSON-deserializable data, mapping snake_case keys
 * to properties and filling absent fields with defaults.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Routing file models ──

@Serializable
data class RoutingFileEntry(
    @SerialName("region_id") val regionId: String,
    val name: String = "",
    val url: String = "",
    @SerialName("size_compressed") val sizeCompressed: Long = 0,
    val sha256: String = "",
    val profiles: List<String> = listOf("car", "foot", "bike"),
    val version: Int = 1,
    @SerialName("min_lat") val minLat: Double = 0.0,
    @SerialName("max_lat") val maxLat: Double = 0.0,
    @SerialName("min_lon") val minLon: Double = 0.0,
    @SerialName("max_lon") val maxLon: Double = 0.0
) {
    /**
     * Converts the compressed byte count to binary megabytes and switches to gigabytes from 1024
     * MB upward. For example, 1,610,612,736 bytes is 1536 MB, which is shown as "1.5 GB".
     */
    val sizeFormatted: String get() {
        val mb = sizeCompressed / (1024.0 * 1024.0)
        return if (mb >= 1024) String.format("%.1f GB", mb / 1024.0)
        else String.format("%.0f MB", mb)
    }
}
