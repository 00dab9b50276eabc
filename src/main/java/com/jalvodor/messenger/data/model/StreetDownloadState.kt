/*
 * Lifecycle states of a region's street data download.
 */
package com.jalvodor.messenger.data.model

enum class StreetDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    ERROR
}
