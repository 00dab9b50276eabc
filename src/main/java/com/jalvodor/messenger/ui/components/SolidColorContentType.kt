/*
 * Turns a per-color content-type function into an index-based one by looking up the index in
 * items.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.ui.graphics.Color

private class SolidColorContentType(
    private val contentType: (Color) -> Any?,
    private val items: List<Color>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
