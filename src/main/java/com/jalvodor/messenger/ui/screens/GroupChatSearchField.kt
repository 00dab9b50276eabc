/*
 * The text field is controlled: its value comes from searchQuery, and each keystroke goes to
 * viewModel.searchMessages. The visible text therefore changes only once the view model writes the
 * new query back into that state. The trailing clear button shares the same state and entry point,
 * so typing and clearing follow one path.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel

@Composable
internal fun GroupChatSearchField(
    viewModel: GroupChatViewModel,
    searchQuery: State<String>
) {
    // Reading the state here makes the whole field recompose whenever the query changes.
    val query = searchQuery.value

    // singleLine stops Enter from inserting line breaks. BrandColor overrides only the focused
    // border and the cursor; every other colour keeps the OutlinedTextField default.
    OutlinedTextField(
        value = query,
        onValueChange = { viewModel.searchMessages(it) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = {
            Text("Search messages...")
        },
        leadingIcon = {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null
            )
        },
        trailingIcon = {
            GroupChatClearSearchButton(viewModel, searchQuery)
        },
        singleLine = true,
        shape = RoundedCornerShape(24.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = BrandColor,
            cursorColor = BrandColor
        )
    )
}
