package com.jalvodor.messenger.data.model

/**
 * State of a region download.
 */
enum class RegionDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    /**
     * UPDATE_AVAILABLE implies a copy is already downloaded; ERROR pairs with
     * RegionDownloadProgress.error for the message.
     */
    UPDATE_AVAILABLE,
    ERROR
}
