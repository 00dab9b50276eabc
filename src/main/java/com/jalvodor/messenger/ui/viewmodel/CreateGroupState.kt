/*
 * Holds one immutable snapshot of the group-creation form; the defaults give an unnamed
 * collaborative group with no members and no error.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.GroupMember

data class CreateGroupState(
    val groupName: String = "",
    val selectedGroupType: GroupType = GroupType.COLLABORATIVE,
    val selectedAvatar: String = "👥",
    val addedMembers: List<GroupMember> = emptyList(),
    val newMemberKey: String = "",
    val isCreating: Boolean = false,
    val error: String? = null
)
