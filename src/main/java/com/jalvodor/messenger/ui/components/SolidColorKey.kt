/*
 * Maps a grid index to the key computed from the color at that index; the key is never null.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.ui.graphics.Color

private class SolidColorKey(
    private val key: (Color) -> Any,
    private val items: List<Color>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
