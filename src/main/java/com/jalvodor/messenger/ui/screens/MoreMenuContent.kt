package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Divider
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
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
    @Composable
    fun invoke(scope: ColumnScope) {
        // remember keeps one lambda instance across recompositions, so the menu item is not handed
        // a new onClick each time.
        val onWallpaperMenuItemClick = remember { { showMoreMenu.value = false; showWallpaperPicker.value = true} }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_19$app_debug`(), onClick = onWallpaperMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_20$app_debug`())
        // Keyed on viewModel, so the handler is rebuilt only when a different view model is passed
        // in.
        val onSearchMenuItemClick = remember(viewModel) { { mkSearchMenuItemClickHandler() } }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_21$app_debug`(), onClick = onSearchMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_22$app_debug`())
        // This item only closes the menu and sets no other flag.
        val onViewQrMenuItemClick = remember { { showMoreMenu.value = false } }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_23$app_debug`(), onClick = onViewQrMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_24$app_debug`())
        Divider()
        val onAliasMenuItemClick = remember(contact) {
            {
                // The menu is closed before the dialog flag is set, so the dropdown and the dialog
                // are never shown together.
                showMoreMenu.value = false
                // A missing contact or a contact with no alias prefills an empty string, so the
                // dialog never keeps text left over from an earlier opening.
                aliasText.value = contact.value?.alias ?: ""
                showAliasDialog.value = true
            }
        }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_25$app_debug`(), onClick = onAliasMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_26$app_debug`())
        val onResetMenuItemClick = remember { { showMoreMenu.value = false; showResetSessionConfirm.value = true} }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_27$app_debug`(), onClick = onResetMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_28$app_debug`())
        // The label reads isContactBlocked, so this item's text follows the current block state on
        // every recomposition.
        val invoke = BlockMenuLabel(isContactBlocked)
        val onBlockMenuItemClick = remember(viewModel) { { mkBlockMenuItemClickHandler() } }
        // The icon reads the same state as the label, so the two always agree.
        DropdownMenuItem(text = invoke, onClick = onBlockMenuItemClick, leadingIcon = BlockMenuIcon(isContactBlocked))
        val onDeleteConversationMenuItemClick = remember { { showMoreMenu.value = false; showDeleteConversationConfirm.value = true } }
        DropdownMenuItem(text = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_29$app_debug`(), onClick = onDeleteConversationMenuItemClick, leadingIcon = `ComposableSingletons$ChatScreenKt`.INSTANCE.`getLambda_30$app_debug`())
    }

    fun mkSearchMenuItemClickHandler() {
        showMoreMenu.value = false
        viewModel.toggleSearch()
    }

    /**
     * The menu is closed first, and the block state is then toggled on the view model.
     */
    fun mkBlockMenuItemClickHandler() {
        showMoreMenu.value = false
        viewModel.toggleBlockContact()
    }
}
