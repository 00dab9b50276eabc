/*
 * Turns a per-color span function into an index-based one: the span scope is passed through
 * unchanged and the index is replaced by the color at that position in items.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.ui.graphics.Color

private class SolidColorSpan(
    private val span: (LazyGridItemSpanScope, Color) -> GridItemSpan,
    private val items: List<Color>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
