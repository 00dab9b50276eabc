package com.jalvodor.messenger.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The routing server's list of downloadable routing files, one per region.
 */
@Serializable
data class RoutingManifest(
    val version: Int = 1,
    @SerialName("last_updated") val lastUpdated: String = "",
    val files: List<RoutingFileEntry> = emptyList()
)
