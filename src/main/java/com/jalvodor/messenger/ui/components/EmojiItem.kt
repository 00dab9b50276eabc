/*
 * Draws the emoji pattern at a grid index as an EmojiOption, shows it as selected when the current
 * wallpaper is an emoji pattern with the same emoji, and passes that pattern to the callback on
 * click.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class EmojiItem(
    private val items: List<ChatWallpaper.EmojiPattern>,
    private val currentWallpaper: ChatWallpaper,
    private val onSelectWallpaper: (ChatWallpaper.EmojiPattern) -> Unit,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        item: LazyGridItemScope,
        index: Int,
    ) {
        val emoji = items[index]
        // Selection compares only the emoji field, so a different pattern instance with the same
        // emoji still counts as selected.
        EmojiOption(
            emoji = emoji,
            isSelected = currentWallpaper is ChatWallpaper.EmojiPattern && currentWallpaper.emoji == emoji.emoji,
            onClick = remember(onSelectWallpaper, emoji) { { onSelectWallpaper(emoji) } },
        )
    }
}
