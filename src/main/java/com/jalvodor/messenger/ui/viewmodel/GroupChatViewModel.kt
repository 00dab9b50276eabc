/*
 * Backs one group's chat screen. It mirrors GroupManager's shared group list and per-group message
 * map into StateFlows the screen reads, and sends user actions (sending, reactions, pins, mute,
 * admin changes) back to GroupManager. When SavedStateHandle holds a group id, init starts the
 * collectors. loadGroup marks the group as open, so each later message emission also marks
 * messages read until onGroupClosed is called. Search asks GroupDao with a prefix-style query and
 * falls back to filtering the messages already in memory.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.local.GroupDao
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.GroupManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for the group chat screen.
 * Manages a single group's state: messages, sending, reactions, mute, contacts.
 */
@HiltViewModel
class GroupChatViewModel @Inject constructor(
    private val groupManager: GroupManager,
    private val cryptoManager: CryptoManager,
    private val messageRepository: MessageRepository,
    private val groupDao: GroupDao,
    savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Falls back to an empty string when the argument is absent. In that case init starts no
     * collectors, and the actions that use groupId pass the empty id through.
     */
    private val groupId: String = savedStateHandle.get<String>("groupId") ?: ""

    private val _group = MutableStateFlow<Group?>(null)
    val group: StateFlow<Group?> = _group.asStateFlow()

    private val _messages = MutableStateFlow<List<GroupMessage>>(emptyList())
    val messages: StateFlow<List<GroupMessage>> = _messages.asStateFlow()

    /**
     * Read once at construction; no shown code updates it afterward.
     */
    private val _myPublicKey = MutableStateFlow(cryptoManager.getPublicKeyString())
    val myPublicKey: StateFlow<String?> = _myPublicKey.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<GroupMessage>>(emptyList())
    val searchResults: StateFlow<List<GroupMessage>> = _searchResults.asStateFlow()

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    // Contacts map for resolving names
    val contactsMap: StateFlow<Map<String, String>> = messageRepository.getAllContacts()
        .map { contacts -> contacts.associate { it.publicKey to it.alias } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /**
     * Kept so observeGroup can cancel a previous message collector before starting another. The
     * group-metadata collector is not tracked this way.
     */
    private var messagesJob: Job? = null
    /**
     * Gates read-marking inside the message collector. loadGroup sets it to true and onGroupClosed
     * clears it.
     */
    private val _isGroupOpen = MutableStateFlow(false)

    init {
        if (groupId.isNotEmpty()) {
            observeGroup(groupId)
        }
    }

    private fun observeGroup(id: String) {
        // Observe group metadata
        viewModelScope.launch {
            groupManager.groups.collect { groups ->
                _group.value = groups.find { it.id == id }
            }
        }

        // Observe messages
        messagesJob?.cancel()
        messagesJob = viewModelScope.launch {
            groupManager.groupMessages.collect { allMessages ->
                val groupMsgs = allMessages[id] ?: emptyList()
                // Ordered oldest first by timestamp. A group with no entry in the map yields an
                // empty list.
                _messages.value = groupMsgs.sortedBy { it.timestamp }

                // Mark as read while group is open
                if (_isGroupOpen.value) {
                    // Runs on every emission of the whole message map while the group is open,
                    // including emissions caused by other groups' messages.
                    groupManager.markGroupMessagesAsRead(id)
                }
            }
        }
    }

    /**
     * Looks up the passed id rather than groupId. If init started a collector, that collector may
     * later overwrite _group.
     */
    fun loadGroup(id: String) {
        _isLoading.value = true

        // Load once immediately
        val existing = groupManager.getGroupById(id)
        _group.value = existing
        _isLoading.value = false
        _isGroupOpen.value = true
        groupManager.markGroupMessagesAsRead(id)
        groupManager.requestGroupStateSync(id)
    }

    fun onGroupClosed() {
        _isGroupOpen.value = false
    }

    fun sendMessage(content: String) {
        // Sending does nothing until _group has been resolved.
        val currentGroup = _group.value ?: return
        groupManager.sendGroupMessage(currentGroup.id, content)
    }

    fun sendMediaMessage(mediaData: ByteArray, mediaType: String) {
        val currentGroup = _group.value ?: return
        // The string is uppercased before matching. An unknown name yields null instead of
        // throwing, and the media still sends with empty text and a null type.
        val parsedType = try { MediaType.valueOf(mediaType.uppercase()) } catch (_: Exception) { null }
        groupManager.sendGroupMessage(currentGroup.id, "", parsedType, mediaData)
    }

    fun sendDocumentMessage(documentData: ByteArray, filename: String) {
        val currentGroup = _group.value ?: return
        // The text carries the filename, so "report.pdf" is sent as "[DOCUMENT] report.pdf".
        groupManager.sendGroupMessage(currentGroup.id, "[DOCUMENT] $filename", MediaType.DOCUMENT, documentData)
    }

    fun addReaction(messageId: String, emoji: String) {
        viewModelScope.launch {
            groupManager.broadcastReaction(groupId, messageId, emoji, isRemoval = false)
        }
    }

    fun removeReaction(messageId: String) {
        viewModelScope.launch {
            // Removal sends an empty emoji; isRemoval is what marks the call as a removal.
            groupManager.broadcastReaction(groupId, messageId, "", isRemoval = true)
        }
    }

    /**
     * Only the in-memory list changes. The next emission from groupMessages rebuilds _messages
     * from GroupManager's data.
     */
    fun deleteMessage(messageId: String, forEveryone: Boolean) {
        // Local delete: remove from in-memory list
        _messages.value = _messages.value.filterNot { it.id == messageId }
    }

    fun toggleMute() {
        val currentGroup = _group.value ?: return
        val newMuted = groupManager.toggleGroupMute(currentGroup.id)
        // Uses the mute state GroupManager returns rather than inverting the current flag locally.
        _group.value = currentGroup.copy(isMuted = newMuted)
    }

    fun addContact(publicKey: String, alias: String) {
        viewModelScope.launch {
            messageRepository.addContact(publicKey, alias)
        }
    }

    fun promoteToAdmin(memberPublicKey: String) {
        groupManager.promoteToAdmin(groupId, memberPublicKey)
    }

    fun demoteFromAdmin(memberPublicKey: String) {
        groupManager.demoteFromAdmin(groupId, memberPublicKey)
    }

    fun searchMessages(query: String) {
        _searchQuery.value = query
        if (query.isBlank()) {
            _searchResults.value = emptyList()
            return
        }
        viewModelScope.launch {
            val results = withContext(Dispatchers.IO) {
                try {
                    // The query gets a trailing asterisk, so "hel" is searched as "hel*". Any
                    // exception yields an empty list, which then triggers the in-memory fallback.
                    groupDao.searchMessages(groupId, "$query*")
                } catch (_: Exception) { emptyList() }
                    .ifEmpty {
                        // The fallback matches content or sender name, ignoring case, and returns
                        // the newest first. It reads the current _messages snapshot.
                        _messages.value.filter {
                            it.content.contains(query, ignoreCase = true) ||
                                    it.senderName.contains(query, ignoreCase = true)
                        }.sortedByDescending { it.timestamp }
                    }
            }
            _searchResults.value = results
        }
    }

    fun setSearchActive(active: Boolean) {
        _isSearchActive.value = active
        // Deactivating clears the query and results, so reopening search starts empty.
        if (!active) {
            _searchQuery.value = ""
            _searchResults.value = emptyList()
        }
    }

    fun pinMessage(messageId: String) {
        groupManager.pinMessage(groupId, messageId)
        // Optimistic UI update
        _group.value = _group.value?.copy(pinnedMessageId = messageId)
    }

    fun unpinMessage() {
        groupManager.unpinMessage(groupId)
        // Mirrors pinMessage's optimistic update. If the group has not loaded, _group stays null.
        _group.value = _group.value?.copy(pinnedMessageId = null)
    }
}
