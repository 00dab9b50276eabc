/*
 * Wraps the search row in a full-width Surface with 2 dp tonal elevation so it sits as a raised
 * bar. Because it is declared on AnimatedVisibilityScope, it can only be called inside an
 * AnimatedVisibility content block, though it never uses that scope itself.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

@Composable
internal fun AnimatedVisibilityScope.ChatSearchSurfaceContent(
    viewModel: ChatViewModel,
    searchQuery: androidx.compose.runtime.State<String>,
    searchMatches: androidx.compose.runtime.State<List<String>>,
    searchMatchIndex: androidx.compose.runtime.State<Int>,
) {
    Surface(modifier = Modifier.fillMaxWidth(), tonalElevation = 2.dp) {
        ChatSearchRowContent(
            viewModel = viewModel,
            searchQuery = searchQuery,
            searchMatches = searchMatches,
            searchMatchIndex = searchMatchIndex,
        )
    }
}
