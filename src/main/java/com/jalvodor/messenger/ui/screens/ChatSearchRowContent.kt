/*
 * Draws the in-chat search bar: a rounded single-line text field, a match counter, up and down
 * arrows for stepping through matches, and a close button. The row only reads the three State
 * values. It forwards each user action to ChatViewModel through setSearchQuery,
 * previousSearchMatch, nextSearchMatch and closeSearch. Updating the query, the matches and the
 * index in response happens in the view model, and this row recomposes when those states change.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

/**
 * The State holders are passed in rather than plain values, and their .value is read inside this
 * function, so a change to the query, the matches or the index recomposes this row.
 */
@Composable
internal fun ChatSearchRowContent(
    viewModel: ChatViewModel,
    searchQuery: androidx.compose.runtime.State<String>,
    searchMatches: androidx.compose.runtime.State<List<String>>,
    searchMatchIndex: androidx.compose.runtime.State<Int>,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The field takes the width left after the icon buttons. Each handler lambda is wrapped in
        // remember(viewModel), so the same instance is reused across recompositions and is rebuilt
        // only if a different view model is passed.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = remember(viewModel) { { viewModel.setSearchQuery(it) } },
            singleLine = true,
            shape = RoundedCornerShape(24.dp),
            placeholder = { Text(text = "Search messages\u2026") },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = "Search",
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            trailingIcon = {
                if (searchQuery.value.isNotEmpty() || searchMatches.value.isNotEmpty()) {
                    // The index is shown one-based, so index 2 of five matches reads "3 / 5", and
                    // a typed query with no matches reads "0 / 0". When both the query and the
                    // matches are empty, no counter is shown.
                    Text(
                        text =
                            if (searchMatches.value.isEmpty()) "0 / 0"
                            else "${searchMatchIndex.value + 1} / ${searchMatches.value.size}",
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            },
            modifier = Modifier.weight(1f),
        )
        // The arrows appear only while there is at least one match, so this row never calls the
        // previous or next handlers with an empty match list.
        if (searchMatches.value.isNotEmpty()) {
            IconButton(
                onClick = remember(viewModel) { { viewModel.previousSearchMatch() } },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowUp,
                    contentDescription = "Previous match",
                    modifier = Modifier.size(20.dp),
                )
            }
            IconButton(
                onClick = remember(viewModel) { { viewModel.nextSearchMatch() } },
                modifier = Modifier.size(36.dp),
            ) {
                Icon(
                    imageVector = Icons.Outlined.KeyboardArrowDown,
                    contentDescription = "Next match",
                    modifier = Modifier.size(20.dp),
                )
            }
        }
        // The close button stays visible whatever the query or match state.
        IconButton(onClick = remember(viewModel) { { viewModel.closeSearch() } }) {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Close search")
        }
    }
}
