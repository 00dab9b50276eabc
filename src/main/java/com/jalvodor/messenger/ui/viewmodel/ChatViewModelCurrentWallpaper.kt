/*
 * Resolves the wallpaper for conversation pk by decoding its stored bytes with
 * chatWallpaperFromBytes, or falls back to ChatWallpaper.Default when no bytes are stored.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.ui.components.ChatWallpaper
import com.jalvodor.messenger.ui.components.chatWallpaperFromBytes

internal fun currentWallpaper(
    wallpaperMap: Map<String, ByteArray>,
    pk: String,
): ChatWallpaper {
    val bgBytes = wallpaperMap[pk]
    return if (bgBytes != null) chatWallpaperFromBytes(bgBytes) else ChatWallpaper.Default
}
