/*
 * Clearing calls viewModel.searchMessages("") instead of touching local state, so the empty query
 * comes back through searchQuery and the button disappears on the next recomposition.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel

// Trailing icon of the search field; only shows a button while a query is entered.
@Composable
internal fun GroupChatClearSearchButton(
    viewModel: GroupChatViewModel,
    searchQuery: State<String>
) {
    // Reading searchQuery.value here subscribes this composable to the state, so the button
    // appears or vanishes as the query changes; with an empty query it composes nothing.
    if (searchQuery.value.isNotEmpty()) {
        // Uses the same view model entry point as typing.
        IconButton(
            onClick = { viewModel.searchMessages("") },
        ) {
            Icon(
                imageVector = Icons.Default.Clear,
                contentDescription = "Clear search"
            )
        }
    }
}
