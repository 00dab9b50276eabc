/*
 * Builds the seven entries of the chat screen's overflow menu. Each click first sets showMoreMenu
 * to false, then either raises a dialog flag owned by the caller or calls the view model.
 * ChatMoreMenuItems keeps one MoreMenuContent across recompositions and calls its invoke with the
 * menu's ColumnScope. Click lambdas are remembered so recomposition reuses them, and the block
 * entry reads isContactBlocked for its label and icon.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

/**
 * Wrapped as a ColumnScope composable for use as the content of a DropdownMenu.
 */
internal class MoreMenuContent(
    private val viewModel: ChatViewModel,
    private val contact: State<Contact?>,
    private val showMoreMenu: MutableState<Boolean>,
    private val showWallpaperPicker: MutableState<Boolean>,
    private val aliasText: MutableState<String>,
    private val showAliasDialog: MutableState<Boolean>,
    private val showResetSessionConfirm: MutableState<Boolean>,
    private val isContactBlocked: State<Boolean>,
    private val showDeleteConversationConfirm: MutableState<Boolean>
) {
    /**
     * Emits the entries in a fixed order, with a divider between the QR entry and the alias entry.
     */
    @Composable
    fun invoke(scope: ColumnScope) {
        // Remembered without keys, so the lambda first built at this call site is kept for later
        // recompositions.
        val onWallpaperMenuItemClick = remember { { showMoreMenu.value = false; showWallpaperPicker.value = true} }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_wallpaper), onClick = onWallpaperMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.Wallpaper))
        val onSearchMenuItemClick = remember(viewModel) { { mkSearchMenuItemClickHandler() } }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_search), onClick = onSearchMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.Search))
        // The menu is closed and the view model shows the contact's key as a QR code.
        val onViewQrMenuItemClick = remember(viewModel) { { showMoreMenu.value = false; viewModel.showContactQr(true) } }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_view_qr), onClick = onViewQrMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.QrCode))
        Divider()
        // Keyed on the contact State holder. The lambda reads contact.value only when clicked, so
        // it sees the current contact rather than the one at composition time.
        val onAliasMenuItemClick = remember(contact) {
            {
                showMoreMenu.value = false
                // Seeds the dialog's text with the existing alias before the dialog opens. A null
                // contact or a null alias gives an empty string.
                aliasText.value = contact.value?.alias ?: ""
                showAliasDialog.value = true
            }
        }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_alias), onClick = onAliasMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.Edit))
        val onResetMenuItemClick = remember { { showMoreMenu.value = false; showResetSessionConfirm.value = true} }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_reset_session), onClick = onResetMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.LockReset))
        // Label and icon take the State holder itself rather than a fixed string resource, so the
        // entry can follow the blocked flag.
        val invoke = BlockMenuLabel(isContactBlocked)
        val onBlockMenuItemClick = remember(viewModel) { { mkBlockMenuItemClickHandler() } }
        DropdownMenuItem(text = invoke, onClick = onBlockMenuItemClick, leadingIcon = BlockMenuIcon(isContactBlocked))
        val onDeleteConversationMenuItemClick = remember { { showMoreMenu.value = false; showDeleteConversationConfirm.value = true } }
        DropdownMenuItem(text = ChatMenuLabel(R.string.chat_menu_delete_conversation), onClick = onDeleteConversationMenuItemClick, leadingIcon = ChatMenuIcon(Icons.Default.Delete))
    }

    /**
     * Performs the action itself and returns Unit. The remembered lambda in invoke calls it on
     * every click.
     */
    fun mkSearchMenuItemClickHandler() {
        showMoreMenu.value = false
        viewModel.toggleSearch()
    }

    /**
     * Closes the menu and leaves the change of blocked state to the view model. The new state
     * comes back through isContactBlocked.
     */
    fun mkBlockMenuItemClickHandler() {
        showMoreMenu.value = false
        viewModel.toggleBlockContact()
    }
}

/**
 * The chat's overflow menu items, as the content of the top bar's DropdownMenu.
 */
@Composable
internal fun ColumnScope.ChatMoreMenuItems(
    viewModel: ChatViewModel,
    contact: State<Contact?>,
    showMoreMenu: MutableState<Boolean>,
    showWallpaperPicker: MutableState<Boolean>,
    aliasText: MutableState<String>,
    showAliasDialog: MutableState<Boolean>,
    showResetSessionConfirm: MutableState<Boolean>,
    isContactBlocked: State<Boolean>,
    showDeleteConversationConfirm: MutableState<Boolean>
) {
    // A new instance is built only when viewModel, contact or isContactBlocked changes. The other
    // MutableState parameters are not keys, so the instance keeps the holders it was built with.
    val content = remember(viewModel, contact, isContactBlocked) {
        MoreMenuContent(
            viewModel, contact, showMoreMenu, showWallpaperPicker, aliasText, showAliasDialog,
            showResetSessionConfirm, isContactBlocked, showDeleteConversationConfirm
        )
    }
    // Passes this function's ColumnScope receiver on to the content.
    content.invoke(this)
}
