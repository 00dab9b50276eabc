/*
 * Draws one chat row inside a SwipeToDismissBox: a click on the row calls onSelect, and a swipe
 * from end to start calls onDelete while the box state is confirming that swipe. The swipe
 * uncovers a coloured strip with a delete icon. The active chat differs from the others only by
 * the row's container colour.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel

/**
 * One chat of the AI chat sidebar: tap opens it, a swipe towards the start deletes it.
 */
@Composable
fun SwipeToDeleteChatItem(
    chat: AIChatViewModel.AIChat,
    isActive: Boolean,
    onSelect: () -> Unit,
    onDelete: () -> Unit
) {
    // The confirm lambda below is handed to the box state when it is first created. Reading
    // onDelete through this holder makes a swipe call the callback from the latest recomposition,
    // not the one from the first composition.
    val currentOnDelete by rememberUpdatedState(onDelete)
    // The state asks confirmValueChange before settling on a new value. Only EndToStart is
    // accepted, and the delete runs inside that check, so it fires when the swipe is confirmed.
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            if (value == SwipeToDismissBoxValue.EndToStart) {
                // The callback runs before true is returned, so the caller hears of the delete as
                // soon as the swipe is accepted, not after any later animation.
                currentOnDelete()
                true
            } else {
                false
            }
        }
    )
    // Start-to-end swiping is switched off, so the only dismiss direction left is the one the
    // confirm check accepts. The background icon is aligned to the end, the side that swiping
    // towards the start uncovers.
    SwipeToDismissBox(
        state = dismissState,
        enableDismissFromStartToEnd = false,
        backgroundContent = {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFFE53935))
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = stringResource(R.string.ai_chat_delete),
                    tint = Color.White
                )
            }
        }
    ) {
        // A long title is cut to one line with an ellipsis, so the row keeps a fixed shape in the
        // sidebar.
        ListItem(
            headlineContent = { Text(chat.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            supportingContent = { Text(chat.lastActivityFormatted) },
            colors = ListItemDefaults.colors(
                containerColor = if (isActive) MaterialTheme.colorScheme.primaryContainer
                    else MaterialTheme.colorScheme.surface
            ),
            modifier = Modifier.clickable(onClick = onSelect)
        )
    }
}
