/*
 * Holds metadata for a downloaded region, with size and counts defaulting to zero and download
 * time to construction time.
 */
package com.jalvodor.messenger.data.model

import kotlinx.serialization.Serializable

/**
 * On decoding, any defaulted field missing from the input takes its default.
 */
@Serializable
data class DownloadedRegionMetadata(
    val regionId: String,
    val version: Int,
    val downloadedAt: Long = System.currentTimeMillis(),
    val sizeBytes: Long = 0,
    val tileCount: Int = 0,
    val poiCount: Int = 0,
)
