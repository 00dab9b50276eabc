/*
 * Stores a conversation's wallpaper through the repository as an outgoing change from pk with a
 * null timestamp. Both branches pass the wallpaper's toSyncBytes form.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.util.Base64

import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.ui.components.ChatWallpaper
import com.jalvodor.messenger.ui.components.toSyncBytes

internal suspend fun setWallpaper(
    repository: MessageRepository,
    wallpaper: ChatWallpaper,
    pk: String,
) {
    val bytes = wallpaper.toSyncBytes()
    // Image wallpapers pass the raw image, the sync bytes and a single-line Base64 copy of the
    // image.
    if (wallpaper is ChatWallpaper.ImageWallpaper) {
        val b64 = Base64.encodeToString(wallpaper.imageData, Base64.NO_WRAP)
        repository.setWallpaper(
            conversationPublicKey = pk,
            imageBytes = wallpaper.imageData,
            fromPublicKey = pk,
            timestamp = null,
            outgoing = true,
            wallpaperBytes = bytes,
            base64Image = b64,
        )
    } else {
        // Other wallpapers have no image data, so the sync bytes go in as imageBytes.
        repository.setWallpaper(
            conversationPublicKey = pk,
            imageBytes = bytes,
            fromPublicKey = pk,
            timestamp = null,
            outgoing = true,
        )
    }
}
