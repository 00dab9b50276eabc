/*
 * Checks that each ChatWallpaper variant comes back equal after toSyncBytes and
 * chatWallpaperFromBytes, and that bytes which cannot be read fall back to Default instead of
 * throwing.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatWallpaperSyncTest {

    @Test
    fun everyKindOfWallpaperRoundTripsThroughItsSyncBytes() {
        val wallpapers = listOf(
            ChatWallpaper.Default,
            ChatWallpaper.SolidColor(Color(0xFF1A237E)),
            ChatWallpaper.Gradient(listOf(Color(0xFF4FC3F7), Color(0xFF1565C0)), "Ocean"),
            ChatWallpaper.EmojiPattern("\u2728", Color(0xFFF0F0F0)),
            ChatWallpaper.ImageWallpaper(byteArrayOf(-119, 80, 78, 71, 0, 1, 2))
        )
        // For ImageWallpaper the decoded array is a new one, so assertEquals passes only if its
        // equals compares the bytes by content.
        wallpapers.forEach { assertEquals(it, chatWallpaperFromBytes(it.toSyncBytes())) }
    }

    @Test
    fun unreadableBytesGiveTheDefaultWallpaper() {
        assertEquals(ChatWallpaper.Default, chatWallpaperFromBytes("not a wallpaper".toByteArray()))
    }
}
