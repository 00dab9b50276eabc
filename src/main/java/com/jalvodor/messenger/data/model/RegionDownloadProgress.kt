package com.jalvodor.messenger.data.model

/**
 * Represents the download progress for a region.
 */
data class RegionDownloadProgress(
    val regionId: String,
    val progress: Float = 0f,
    val state: RegionDownloadState = RegionDownloadState.NOT_DOWNLOADED,
    val error: String? = null
)
