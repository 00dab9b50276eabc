/*
 * Shows the forward-target picker as a modal bottom sheet: a title over a lazy list of the
 * contacts and groups that ForwardPickerViewModel exposes. Each row's click handler is built by
 * ForwardTargetAction from the message being forwarded and the two callbacks. ForwardTargetRow
 * only draws a row and calls the handler it is given.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.ui.viewmodel.ForwardPickerViewModel

/** One forward target: a person or group icon and its name. */
@Composable
fun ForwardTargetRow(
    target: ForwardPickerViewModel.ForwardTarget,
    onClick: () -> Unit
) {
    // The click area covers the whole padded row, so a tap in the gap beside the name also counts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (target.isGroup) Icons.Default.Group else Icons.Default.Person,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(16.dp))
        Text(target.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Sheet listing the contacts and groups [content] can be forwarded to; picking one forwards it,
 * reports the target's name to [onForwarded] and closes the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ForwardPickerSheet(
    content: String,
    mediaType: MediaType?,
    mediaData: ByteArray?,
    onForwarded: (String) -> Unit,
    onDismiss: () -> Unit,
    viewModel: ForwardPickerViewModel = hiltViewModel()
) {
    // The list recomposes whenever the view model publishes new targets.
    val targets by viewModel.targets.collectAsState()
    // Dismissal by swipe or outside tap only calls onDismiss; nothing is forwarded on that path.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Text(
            text = stringResource(R.string.chat_forward_to),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
        LazyColumn {
            // The prefix keeps a group and a contact that share an id as two distinct keys.
            // LazyColumn rejects duplicate keys, so ids must be unique within each kind.
            items(targets, key = { (if (it.isGroup) "g:" else "c:") + it.id }) { target ->
                val onClick = remember(viewModel, target, content, mediaType, mediaData, onForwarded, onDismiss) {
                    ForwardTargetAction(viewModel, target, content, mediaType, mediaData, onForwarded, onDismiss)
                }
                ForwardTargetRow(target, onClick)
            }
        }
    }
}
