/*
 * Animates the list so that item targetIndex comes into view; call it from a coroutine.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToSearchMatch(
    listState: LazyListState,
    targetIndex: Int,
) {
    listState.animateScrollToItem(targetIndex)
}
