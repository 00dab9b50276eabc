/*
 * Holds the state behind the group chat screens and passes user actions on to GroupManager,
 * CryptoManager and MessageRepository. It keeps two state flows apart: uiState carries the joined
 * groups, their filtered and sorted view, the search and type filter, the selection and the dialog
 * flags, while createGroupState carries the draft of a new group. Joined groups arrive from
 * GroupManager through a collector started at construction. Every change to the list, the query or
 * the filter rebuilds filteredGroups from the full list. The draft is reset when the create dialog
 * opens or closes and after a successful create, while a failed create keeps it and records the
 * error.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.model.Conversation
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.data.model.GroupMember
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.GroupManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * P2P Group Chat ViewModel
 *
 * Features:
 * - List of joined groups, filtered by search query and type
 * - Create group with types: Public, Collaborative, Admin-only
 * - Discovery: Find groups announced by peers and join them
 */
@HiltViewModel
class GroupsViewModel @Inject constructor(
    private val groupManager: GroupManager,
    private val cryptoManager: CryptoManager,
    private val messageRepository: MessageRepository
) : ViewModel() {

    companion object {
        /**
         * Sixteen emoji offered as group avatars.
         */
        val AVATAR_OPTIONS = listOf(
            "👥", "💬", "🚀", "🎯", "💡", "🌟", "🔥", "⚡", "🎨", "🎮", "🌍", "🔒", "💼", "🎵", "📚", "🏆"
        )
    }

    // Groups UI State
    private val _uiState = MutableStateFlow(GroupsUiState())
    /**
     * Read-only view. Every write goes through _uiState.update, so each change applies to the
     * latest value.
     */
    val uiState: StateFlow<GroupsUiState> = _uiState.asStateFlow()

    // Create Group State
    private val _createGroupState = MutableStateFlow(CreateGroupState())
    val createGroupState: StateFlow<CreateGroupState> = _createGroupState.asStateFlow()

    // Contacts (from repository)
    val contacts: StateFlow<List<Conversation>> =
        messageRepository.getConversations()
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Discovered groups from network
    val discoveredGroups: StateFlow<List<GroupManager.DiscoveredGroup>> =
        groupManager.discoveredGroups

    /**
     * Collection starts here, so the group list fills in as soon as the view model exists, without
     * any call from the UI.
     */
    init {
        observeGroups()
    }

    /**
     * Get user's public key for sharing.
     */
    fun getMyPublicKey(): String = cryptoManager.getPublicKeyString()

    /**
     * Add members from selected contacts.
     */
    fun addMembersFromContacts(publicKeys: List<String>) {
        // Keys already in the draft, held as a set so the repeated contains checks below stay
        // cheap.
        val currentMembers = _createGroupState.value.addedMembers.map { it.publicKey }.toSet()
        val myKey = getMyPublicKey()

        // Drops the user's own key and keys already in the draft. The alias comes from
        // contacts.value, which stateIn starts as an empty list, so a key whose contact has not
        // loaded falls back to the shortened formatAddress form.
        val newMembers = publicKeys
            .filter { it != myKey && !currentMembers.contains(it) }
            .map { key ->
                val contact = contacts.value.find { it.participantPublicKey == key }
                GroupMember(
                    publicKey = key,
                    displayName = contact?.participantAlias ?: formatAddress(key),
                    isAdmin = false
                )
            }

        // Writes only when something was added, so a call that adds nothing leaves any existing
        // error message in place.
        if (newMembers.isNotEmpty()) {
            _createGroupState.update {
                it.copy(addedMembers = it.addedMembers + newMembers, error = null)
            }
        }
    }

    private fun observeGroups() {
        viewModelScope.launch {
            // On each new list, filteredGroups is recomputed with the query and filter already in
            // the state. isLoading is also cleared, which can end a sync spinner early.
            groupManager.groupConversations.collect { conversations ->
                _uiState.update { current ->
                    current.copy(
                        groups = conversations,
                        filteredGroups = filterGroups(conversations, current.searchQuery, current.selectedFilter),
                        isLoading = false
                    )
                }
            }
        }
    }

    private fun filterGroups(
        groups: List<GroupConversation>,
        searchQuery: String,
        typeFilter: GroupType?
    ): List<GroupConversation> {
        // The type filter runs first, then the text search, and the result is always sorted newest
        // first by last message time, or by creation time when a group has no message. A null
        // filter means all types.
        var filtered = groups

        // Filter by type
        typeFilter?.let { type ->
            filtered = filtered.filter { it.group.getGroupType() == type }
        }

        // Filter by search query
        if (searchQuery.isNotBlank()) {
            // Matches case-insensitively on the group name or on its type's displayName, so typing
            // a type label finds every group of that type.
            filtered = filtered.filter { convo ->
                convo.group.name.contains(searchQuery, ignoreCase = true) ||
                convo.group.getGroupType().displayName.contains(searchQuery, ignoreCase = true)
            }
        }

        // Sort by last activity
        return filtered.sortedByDescending { it.lastMessage?.timestamp ?: it.group.createdAt }
    }

    // A non-public group where every member is an admin counts as admin-only
    internal fun Group.getGroupType(): GroupType = when {
        // Checked first, so a public group counts as PUBLIC even when all its members are admins.
        isPublic -> GroupType.PUBLIC
        // Compares counts only: 3 admins and 3 members gives ADMIN_ONLY, while 2 admins and 3
        // members gives COLLABORATIVE.
        adminPublicKeys.size == memberPublicKeys.size -> GroupType.ADMIN_ONLY
        else -> GroupType.COLLABORATIVE
    }

    /**
     * Filters are always applied to the full groups list, never to the previous filteredGroups, so
     * widening a query brings hidden groups back.
     */
    fun updateSearchQuery(query: String) {
        _uiState.update { current ->
            current.copy(searchQuery = query, filteredGroups = filterGroups(current.groups, query, current.selectedFilter))
        }
    }

    /**
     * Passing null clears the type filter.
     */
    fun setTypeFilter(type: GroupType?) {
        _uiState.update { current ->
            current.copy(selectedFilter = type, filteredGroups = filterGroups(current.groups, current.searchQuery, type))
        }
    }

    fun clearSearch() {
        _uiState.update { current ->
            current.copy(searchQuery = "", filteredGroups = filterGroups(current.groups, "", current.selectedFilter))
        }
    }

    // ========================================================================
    // GROUP ACTIONS
    // ========================================================================

    fun selectGroup(group: Group) {
        _uiState.update { it.copy(selectedGroup = group, showGroupInfo = true) }
    }

    fun dismissGroupInfo() {
        _uiState.update { it.copy(selectedGroup = null, showGroupInfo = false) }
    }

    fun showCreateGroup() {
        // The draft is reset before the dialog is shown, so fields from an earlier dismissed
        // attempt do not reappear.
        _createGroupState.value = CreateGroupState()
        _uiState.update { it.copy(showCreateGroup = true) }
    }

    fun dismissCreateGroup() {
        _uiState.update { it.copy(showCreateGroup = false) }
        _createGroupState.value = CreateGroupState()
    }

    // ========================================================================
    // CREATE GROUP ACTIONS
    // ========================================================================

    fun updateGroupName(name: String) = _createGroupState.update { it.copy(groupName = name) }
    fun selectGroupType(type: GroupType) = _createGroupState.update { it.copy(selectedGroupType = type) }
    fun selectAvatar(avatar: String) = _createGroupState.update { it.copy(selectedAvatar = avatar) }
    fun updateNewMemberKey(key: String) = _createGroupState.update { it.copy(newMemberKey = key) }

    fun addMember() {
        val state = _createGroupState.value
        // The key is trimmed first, so " abc" and "abc" count as the same member. A blank key
        // returns without setting any error.
        val key = state.newMemberKey.trim()
        if (key.isBlank()) return

        // The duplicate check runs before the self check, so re-entering your own key after it was
        // somehow added reports a duplicate.
        if (state.addedMembers.any { it.publicKey == key }) {
            _createGroupState.update { it.copy(error = "Member already added") }
            return
        }

        if (key == getMyPublicKey()) {
            _createGroupState.update { it.copy(error = "Cannot add yourself") }
            return
        }

        val newMember = GroupMember(
            publicKey = key,
            displayName = formatAddress(key),
            isAdmin = false
        )

        // A successful add clears the input field and any earlier error.
        _createGroupState.update {
            it.copy(addedMembers = it.addedMembers + newMember, newMemberKey = "", error = null)
        }
    }

    fun removeMember(publicKey: String) {
        _createGroupState.update {
            it.copy(addedMembers = it.addedMembers.filter { m -> m.publicKey != publicKey })
        }
    }

    /**
     * Public groups may be created with no added members, while collaborative and admin-only ones
     * need at least one. For example, name "Team" with type ADMIN_ONLY and no members returns
     * false.
     */
    fun canCreateGroup(): Boolean {
        val state = _createGroupState.value
        return state.groupName.isNotBlank() && 
               (state.selectedGroupType == GroupType.PUBLIC || state.addedMembers.isNotEmpty())
    }

    fun createGroup() {
        // The snapshot is taken before isCreating is set, so the request uses the draft exactly as
        // it was when the user acted.
        val state = _createGroupState.value
        if (!canCreateGroup()) return

        // isCreating is set back to false only by the error path. On success the whole draft is
        // replaced with a fresh CreateGroupState.
        _createGroupState.update { it.copy(isCreating = true) }

        viewModelScope.launch {
            try {
                val memberKeys = state.addedMembers.map { it.publicKey }
                // The description is always sent empty. The selected type maps to the two flags,
                // so COLLABORATIVE sends both as false.
                groupManager.createGroup(
                    name = state.groupName,
                    description = "",
                    memberPublicKeys = memberKeys,
                    isPublic = state.selectedGroupType == GroupType.PUBLIC,
                    adminOnly = state.selectedGroupType == GroupType.ADMIN_ONLY
                )
                _createGroupState.value = CreateGroupState()
                _uiState.update { it.copy(showCreateGroup = false) }
            } catch (e: Exception) {
                // Shows the exception message if there is one, otherwise a fixed fallback text.
                // The draft fields stay, so the user can retry.
                _createGroupState.update { it.copy(isCreating = false, error = e.message ?: "Failed to create group") }
            }
        }
    }

    fun clearCreateError() = _createGroupState.update { it.copy(error = null) }

    // ========================================================================
    // GROUP MANAGEMENT
    // ========================================================================

    fun deleteGroup(groupId: String) {
        viewModelScope.launch {
            // The info sheet is closed only after the delete call returns.
            groupManager.deleteGroup(groupId)
            dismissGroupInfo()
        }
    }

    /** Rename the group for every member; the info sheet shows the new name. */
    fun renameGroup(groupId: String, name: String) {
        if (name.isBlank()) return
        // Called directly rather than in a coroutine. The name is trimmed here, and a blank name
        // was already rejected above.
        groupManager.updateGroup(groupId, name = name.trim())
        // Re-reads the group so the open sheet shows the renamed copy. If the lookup returns null,
        // the previous selection is kept.
        _uiState.update { it.copy(selectedGroup = groupManager.getGroupById(groupId) ?: it.selectedGroup) }
    }

    fun leaveGroup(groupId: String) {
        viewModelScope.launch {
            groupManager.leaveGroup(groupId)
            dismissGroupInfo()
        }
    }

    fun isAdmin(group: Group): Boolean {
        val myKey = getMyPublicKey()
        // The creator counts as an admin even when the admin list does not contain their key.
        return group.adminPublicKeys.contains(myKey) || group.creatorPublicKey == myKey
    }

    fun getUnreadCount(groupId: String): Int {
        // An unknown id yields 0 rather than an error.
        return _uiState.value.groups.find { it.group.id == groupId }?.unreadCount ?: 0
    }

    fun requestGroupSync() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true) }
            // Takes one snapshot of the contact list, so later contact changes do not trigger
            // another sync.
            val contacts = messageRepository.getAllContacts().first()
            val keys = contacts.map { it.publicKey }
            // With no contacts, no request is sent, yet the spinner still shows for the full wait.
            if (keys.isNotEmpty()) groupManager.requestGroupSync(keys)
            // The spinner is cleared after a fixed 2000 ms wait, not on any reply. A new group
            // list that arrives earlier clears it sooner through the collector.
            delay(2000)
            _uiState.update { it.copy(isLoading = false) }
        }
    }

    fun joinDiscoveredGroup(discovered: GroupManager.DiscoveredGroup) {
        viewModelScope.launch { groupManager.joinDiscoveredGroup(discovered) }
    }

    /**
     * A key longer than 12 characters becomes its first 6, then "...", then its last 4, so a
     * 20-character key shrinks to 13 characters. A key of 12 or fewer is returned unchanged.
     */
    private fun formatAddress(address: String): String =
        if (address.length > 12) "${address.take(6)}...${address.takeLast(4)}" else address

    fun getGradientColors(groupId: String): Pair<Long, Long> {
        val colors = listOf(
            0xFF5616EC to 0xFF9933FF, 0xFF4CD964 to 0xFF33B5E5,
            0xFFFF6B6B to 0xFFE6556F, 0xFFF5A623 to 0xFFEF5350,
            0xFF7B68EE to 0xFFB39DDB, 0xFF26A69A to 0xFF66BB6A
        )
        // Picks one of six fixed color pairs from the id's hash, so the same id always gets the
        // same gradient. For example, a hash with absolute value 14 gives 14 % 6 = 2, the third
        // pair.
        return colors[kotlin.math.abs(groupId.hashCode()) % colors.size]
    }

    /**
     * Save a public key as a contact, using a shortened key as its alias.
     */
    fun addContact(publicKey: String) {
        viewModelScope.launch {
            // The alias is the first eight characters of the key followed by "...", which differs
            // from the formatAddress form used for member names.
            messageRepository.addContact(publicKey, publicKey.take(8) + "...")
        }
    }
}
