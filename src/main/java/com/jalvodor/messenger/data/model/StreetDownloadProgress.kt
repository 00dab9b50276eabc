/*
 * Reports a region's street download: progress, state, and optional error text.
 */
package com.jalvodor.messenger.data.model

data class StreetDownloadProgress(
    val regionId: String,
    val progress: Float = 0f,
    val state: StreetDownloadState = StreetDownloadState.NOT_DOWNLOADED,
    val error: String? = null,
)
