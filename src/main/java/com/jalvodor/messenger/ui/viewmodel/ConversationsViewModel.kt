/*
 * Turns repository and mesh-manager flows into StateFlows for the conversation list, all held in
 * the view model's scope. Each derived flow is shared only while collected and kept for 5000 ms
 * after the last collector leaves, so a brief gap does not restart its upstream. Mesh state is
 * reduced to a status word and the peer collection to a count, while group conversations pass
 * through as the group manager gives them.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Conversation
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.mesh.MeshState

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ConversationsViewModel @Inject constructor(
    private val messageRepository: MessageRepository,
    private val meshManager: MeshNetworkManager
) : ViewModel() {

    val conversations: StateFlow<List<Conversation>> = messageRepository.conversations
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val meshStatus: StateFlow<String> = meshManager.meshState
        .map { state ->
            when (state) {
                // Both DISCOVERING and ADVERTISING read as "searching"; every state not named
                // here, including any added later, shows "offline", which is also the value before
                // the first emission.
                MeshState.CONNECTED -> "connected"
                MeshState.DISCOVERING, MeshState.ADVERTISING -> "searching"
                else                -> "offline"
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "offline")

    /**
     * Holds 0 until the peer flow first emits, so 0 can also mean not yet known.
     */
    val connectedPeers: StateFlow<Int> = meshManager.connectedPeers
        .map { it.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0)

    /** Saved contacts; a conversation whose participant is not among them is a message request. */
    val contacts: StateFlow<List<Contact>> = messageRepository.getAllContacts()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** The groups this identity belongs to, with their newest message and unread count. */
    val groupConversations: StateFlow<List<GroupConversation>> = messageRepository.groupManager.groupConversations

    /** Accept a message request: its sender becomes a contact under [alias]. */
    fun acceptContact(publicKey: String, alias: String) {
        // Returns at once; the insert runs in viewModelScope and is cancelled if the view model is
        // cleared first.
        viewModelScope.launch { messageRepository.addContact(publicKey, alias) }
    }
}
