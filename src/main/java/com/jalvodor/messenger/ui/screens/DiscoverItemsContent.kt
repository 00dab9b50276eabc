/*
 * Renders the discovered group at a list index as a card, flagged as joining when the shared
 * joining-ID state holds that group's groupId; reading the state here recomposes the card whenever
 * that ID changes.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.ui.viewmodel.GroupsViewModel

/** `items()` 렌더 콘텐츠 (= LazyItemScope.(Int) -> Unit). */
internal class DiscoverItemsContent(
    private val items: List<GroupManager.DiscoveredGroup>,
    private val viewModel: GroupsViewModel,
    private val onGroupJoined: (String) -> Unit,
    private val joiningGroupIdDelegate: MutableState<String?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val discovered = items[index]
        val isJoining = (joiningGroupIdDelegate.value == discovered.groupId)
        // Rebuilt only when the group, view model or callback changes, so recompositions caused by
        // the joining ID reuse the same action object.
        val onClick = remember(discovered, viewModel, onGroupJoined) {
            DiscoverJoinAction(discovered, viewModel, onGroupJoined, joiningGroupIdDelegate)
        }

        DiscoveredGroupCard(
            group = discovered,
            isJoining = isJoining,
            onJoinClick = onClick,
        )
    }
}
