package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation

/**
 * State of the groups list: every joined group, the ones the search and type filter let through,
 * and which dialog or sheet is open.
 */
data class GroupsUiState(
    val groups: List<GroupConversation> = emptyList(),
    val filteredGroups: List<GroupConversation> = emptyList(),
    val searchQuery: String = "",
    val selectedFilter: GroupType? = null,
    val isLoading: Boolean = true,
    val selectedGroup: Group? = null,
    val showGroupInfo: Boolean = false,
    val showCreateGroup: Boolean = false
)
