/*
 * Holds one downloadable map region read from snake_case JSON keys, with defaults for every field
 * except id and name, plus a derived size label and box center.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A downloadable map region: its bounding box, zoom range, file size,
 * tile and POI download URLs and the expected SHA-256 checksum.
 */
@Serializable
data class MapRegion(
    val id: String,
    val name: String,
    val continent: String = "",
    val country: String = "",
    @SerialName("min_lat") val minLat: Double = 0.0,
    @SerialName("max_lat") val maxLat: Double = 0.0,
    @SerialName("min_lon") val minLon: Double = 0.0,
    @SerialName("max_lon") val maxLon: Double = 0.0,
    @SerialName("file_size") val fileSize: Long = 0,
    @SerialName("tile_url") val tileUrl: String = "",
    @SerialName("poi_url") val poiUrl: String = "",
    val sha256: String = "",
    @SerialName("min_zoom") val minZoom: Int = 1,
    @SerialName("max_zoom") val maxZoom: Int = 16,
    val version: Int = 1
) {
    /**
     * Treats fileSize as bytes and converts it to units of 1024². From 1024 units up it shows GB
     * with one decimal, so 1,610,612,736 gives "1.5 GB". Below that it shows whole MB, so
     * 524,288,000 gives "500 MB".
     */
    val fileSizeFormatted: String get() {
        val mb = fileSize / (1024.0 * 1024.0)
        return if (mb >= 1024) "%.1f GB".format(mb / 1024) else "%.0f MB".format(mb)
    }

    /**
     * Takes the midpoint of the bounding box on each axis, so a box left at its 0.0 defaults
     * centers on 0.0, 0.0.
     */
    val centerLat: Double get() = (minLat + maxLat) / 2.0
    val centerLon: Double get() = (minLon + maxLon) / 2.0
}
