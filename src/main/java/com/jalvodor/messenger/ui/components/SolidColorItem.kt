/*
 * Draws the color at a grid index as a ColorOption, selected only when the current wallpaper is a
 * solid color equal to it.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

private class SolidColorItem(
    private val items: List<Color>,
    private val currentWallpaper: ChatWallpaper,
    private val onSelectWallpaper: (Color) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyGridItemScope,
        index: Int,
    ) {
        val color = items[index]
        // The click lambda is remembered with the callback and the color as keys, so it is rebuilt
        // only when one of them changes.
        ColorOption(
            color = color,
            isSelected = currentWallpaper is ChatWallpaper.SolidColor && currentWallpaper.color == color,
            onClick = remember(onSelectWallpaper, color) { { onSelectWallpaper(color) } },
        )
    }
}
