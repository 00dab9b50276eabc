/*
 * Lists the states a region's routing download can report.
 */
package com.jalvodor.messenger.data.model

enum class RoutingDownloadState {
    NOT_DOWNLOADED,
    DOWNLOADING,
    DOWNLOADED,
    ERROR
}
