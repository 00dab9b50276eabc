/*
 * Draws the square tiles of the wallpaper picker grid: ColorOption for solid colours and
 * EmojiOption for emoji patterns. Both are framed by optionFrame, which supplies the padding,
 * square shape, rounded clip, selection border and click handling.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Used for both the clip and the border, so the outline follows the clipped corners.
 */
private val OptionShape = RoundedCornerShape(12.dp)

/** Border of an option: the primary colour when it is the wallpaper in use. */
@Composable
private fun Modifier.optionFrame(isSelected: Boolean, onClick: () -> Unit): Modifier =
    this.padding(4.dp)
        .aspectRatio(1f)
        .clip(OptionShape)
        .border(
            width = if (isSelected) 3.dp else 1.dp,
            color = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
            shape = OptionShape
        )
        .clickable(onClick = onClick)

/** One solid-colour wallpaper in the picker grid, ticked when selected. */
@Composable
fun ColorOption(
    color: Color,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // The background comes after the frame, so it fills only the clipped square inside the
    // padding.
    Box(
        modifier = Modifier.optionFrame(isSelected, onClick).background(color),
        contentAlignment = Alignment.Center
    ) {
        if (isSelected) {
            // The tick turns black on light colours, those with luminance above 0.5: white, at
            // 1.0, gets black, and darker colours get white.
            Icon(
                Icons.Default.Check,
                contentDescription = null,
                tint = if (color.luminance() > 0.5f) Color.Black else Color.White
            )
        }
    }
}

/** One emoji-pattern wallpaper in the picker grid: its emoji on its background colour. */
@Composable
fun EmojiOption(
    emoji: ChatWallpaper.EmojiPattern,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    Box(
        modifier = Modifier.optionFrame(isSelected, onClick).background(emoji.backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Here selection shows only through the frame's border; no tick is drawn over the emoji.
        Text(text = emoji.emoji, fontSize = 24.sp)
    }
}
