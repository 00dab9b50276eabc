package com.jalvodor.messenger.ui.components

/**
 * Preview metadata for a link: the URL plus optional title, description, image URL and site name.
 */
data class LinkPreviewData(
    val url: String,
    val title: String?,
    val description: String?,
    val imageUrl: String?,
    val siteName: String?,
)
