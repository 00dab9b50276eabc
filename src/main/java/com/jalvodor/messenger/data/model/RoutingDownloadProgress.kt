/*
 * Tracks one region's routing download; a new instance starts not downloaded with zero progress.
 */
package com.jalvodor.messenger.data.model

data class RoutingDownloadProgress(
    val regionId: String,
    val progress: Float = 0f,
    val state: RoutingDownloadState = RoutingDownloadState.NOT_DOWNLOADED,
    val error: String? = null
)
