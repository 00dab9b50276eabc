/*
 * Supplies a per-color function that returns null for every color.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.ui.graphics.Color

private object SolidColorNullKey : (Color) -> Any? {
    override fun invoke(item: Color): Any? = null
}
