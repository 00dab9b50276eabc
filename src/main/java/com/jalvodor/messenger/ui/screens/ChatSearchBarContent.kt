/*
 * Renders the trailing part of a chat search bar: a match counter or a no-results label, and a
 * button that clears the query through the view model. It reads all its data from the passed State
 * holders, so it recomposes as they change.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

@Suppress("LongParameterList")
@Composable
private fun ChatSearchBarContent(
    searchQuery: State<String>,
    viewModel: ChatViewModel,
    searchMatches: State<List<String>>,
    searchMatchIndex: State<Int>,
) {
    // An empty query shows nothing, neither the counter nor the clear button.
    if (searchQuery.value.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (searchMatches.value.isNotEmpty()) {
                // The index is zero-based, so index 0 with 3 matches shows "1 of 3".
                Text(
                    text = "${searchMatchIndex.value + 1} of ${searchMatches.value.size}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else if (searchQuery.value.isNotBlank()) {
                // This shows only when the query has non-whitespace text and no matches. A
                // whitespace-only query gets just the clear button.
                Text(
                    text = stringResource(R.string.search_no_results),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // This passes an empty query to the view model. Once searchQuery reflects it, the
            // check above hides this whole row.
            IconButton(onClick = { viewModel.setSearchQuery("") }) {
                Icon(
                    OshiIcon.Close.vector,
                    contentDescription = stringResource(R.string.cd_clear_search)
                )
            }
        }
    }
}
