/*
 * Renders the chat screen's top-bar actions: four icon buttons pass taps to the caller's
 * navigation and call callbacks, and a fifth opens an overflow menu. Whether the menu is open
 * lives in the caller-owned showMoreMenu state, which is handed on to ChatMoreMenuItems together
 * with the dialog flags and contact state.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

@Composable
internal fun RowScope.ChatScreenTopBarActions(
    onNavigateToMap: () -> Unit,
    onNavigateToAIChat: () -> Unit,
    onCallClick: (isVideo: Boolean) -> Unit,
    showMoreMenu: MutableState<Boolean>,
    viewModel: ChatViewModel,
    contact: androidx.compose.runtime.State<Contact?>,
    showWallpaperPicker: MutableState<Boolean>,
    aliasText: MutableState<String>,
    showAliasDialog: MutableState<Boolean>,
    showResetSessionConfirm: MutableState<Boolean>,
    isContactBlocked: androidx.compose.runtime.State<Boolean>,
    showDeleteConversationConfirm: MutableState<Boolean>,
) {
    IconButton(onClick = { onNavigateToMap() }) { mapIcon() }
    IconButton(onClick = { onNavigateToAIChat() }) { aiChatIcon() }
    // The isVideo flag is false here for a voice call; the next button passes true for video.
    IconButton(onClick = { onCallClick(false) }) { callIcon() }
    IconButton(onClick = { onCallClick(true) }) { videoCallIcon() }
    // The Box anchors the DropdownMenu to the more button so the menu pops up beside it.
    Box {
        IconButton(onClick = { showMoreMenu.value = true }) { moreIcon() }
        // Both expanded and dismissal use showMoreMenu, so tapping outside or pressing back closes
        // the menu by setting it to false.
        DropdownMenu(expanded = showMoreMenu.value, onDismissRequest = { showMoreMenu.value = false }) {
            ChatMoreMenuItems(
                viewModel = viewModel,
                contact = contact,
                showMoreMenu = showMoreMenu,
                showWallpaperPicker = showWallpaperPicker,
                aliasText = aliasText,
                showAliasDialog = showAliasDialog,
                showResetSessionConfirm = showResetSessionConfirm,
                isContactBlocked = isContactBlocked,
                showDeleteConversationConfirm = showDeleteConversationConfirm,
            )
        }
    }
}
