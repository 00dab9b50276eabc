/*
 * Draws one avatar grid cell, passing AvatarOption the indexed avatar, whether it equals the
 * state's chosen avatar, an accent colour from the group type, and a click callback.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.CreateGroupState
import com.jalvodor.messenger.ui.viewmodel.GroupType

// One avatar cell of the grid; its accent follows the selected group type.
internal class AvatarItemsContent(
    private val items: List<String>,
    private val state: CreateGroupState,
    private val onAvatarSelect: (String) -> Unit,
) {
    @Composable
    operator fun invoke(it: LazyGridItemScope, index: Int) {
        // Index must be within items, or this lookup throws.
        val avatar = items[index]
        val selected = state.selectedAvatar == avatar
        val groupColor = when (state.selectedGroupType) {
            GroupType.ADMIN_ONLY -> OSHIRed
            GroupType.COLLABORATIVE -> GroupBrandColor
            GroupType.PUBLIC -> OSHIGreen
        }
        // Keyed on the callback and avatar so recompositions reuse one lambda until either of them
        // changes.
        val itemCallback: () -> Unit = remember(onAvatarSelect, avatar) {
            { onAvatarSelect(avatar) }
        }
        AvatarOption(avatar, selected, groupColor, itemCallback)
    }
}
