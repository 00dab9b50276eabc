/*
 * Wraps the search field in a full-width Surface tinted surfaceVariant. As an extension on
 * AnimatedVisibilityScope, it can only be called inside AnimatedVisibility content.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel

// Content of the animated search bar shown above the group chat.
@Composable
internal fun AnimatedVisibilityScope.GroupChatSearchBar(
    viewModel: GroupChatViewModel,
    searchQuery: State<String>
) {
    // The Surface colour fills the area around the field's padding as well as behind it.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceVariant
    ) {
        // Passes the same view model and state straight through, so the field and its clear button
        // read one query source.
        GroupChatSearchField(viewModel, searchQuery)
    }
}
