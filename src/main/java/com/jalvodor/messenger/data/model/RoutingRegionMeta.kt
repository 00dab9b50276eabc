package com.jalvodor.messenger.data.model

import kotlinx.serialization.Serializable

/**
 * Contents of a downloaded routing region's meta.json: which version of which profiles it holds.
 */
@Serializable
data class RoutingRegionMeta(
    val regionId: String,
    val version: Int,
    val downloadedAt: Long,
    val sizeBytes: Long,
    val profiles: List<String>
)
