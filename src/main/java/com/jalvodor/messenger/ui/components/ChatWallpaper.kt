/*
 * Chat wallpaper choices form a closed set, so an exhaustive `when` over ChatWallpaper must handle
 * all five variants, and the data variants compare by value.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Chat wallpaper options
 */
sealed class ChatWallpaper {
    data object Default : ChatWallpaper()
    data class SolidColor(val color: Color) : ChatWallpaper()
    data class Gradient(val colors: List<Color>, val name: String) : ChatWallpaper()
    data class EmojiPattern(val emoji: String, val backgroundColor: Color) : ChatWallpaper()
    /**
     * A data class compares ByteArray by reference, so these overrides compare and hash the bytes
     * instead; two wallpapers with identical image bytes are then equal.
     */
    data class ImageWallpaper(val imageData: ByteArray) : ChatWallpaper() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ImageWallpaper) return false
            return imageData.contentEquals(other.imageData)
        }
        override fun hashCode(): Int = imageData.contentHashCode()
    }
}
