/*
 * Offers the places a message can be forwarded to and sends it there. The target list merges the
 * repository's contacts with the group manager's groups into one kind of entry. forward picks the
 * sending path by that entry's isGroup flag: groups go through the group manager, contacts through
 * the repository.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.service.GroupManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel of the forward picker: the contacts and groups a message can be forwarded to, and the
 * forwarding itself.
 */
@HiltViewModel
class ForwardPickerViewModel @Inject constructor(
    private val groupManager: GroupManager,
    private val messageRepository: MessageRepository
) : ViewModel() {

    /** A contact ([isGroup] false, [id] its public key) or a group ([id] the group id). */
    data class ForwardTarget(
        val id: String,
        val name: String,
        val isGroup: Boolean
    )

    /** Contacts first (unblocked only), then groups, each in their own order. */
    val targets: StateFlow<List<ForwardTarget>> =
        combine(messageRepository.getAllContacts(), groupManager.groups) { contacts, groups ->
            contacts.filter { !it.isBlocked }.map { ForwardTarget(it.publicKey, it.alias, isGroup = false) } +
                groups.map { ForwardTarget(it.id, it.name, isGroup = true) }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Send [content] (with its media, when it has some) to [target] as a new message of that
     * conversation or group.
     */
    fun forward(
        target: ForwardTarget,
        content: String,
        mediaType: MediaType?,
        mediaData: ByteArray?
    ) {
        // Groups are sent through the group manager directly, outside any coroutine; contacts go
        // through the repository in viewModelScope.
        if (target.isGroup) {
            groupManager.sendGroupMessage(target.id, content, mediaType, mediaData)
            return
        }
        viewModelScope.launch {
            // Media is sent only when both type and data are present, together with content. If
            // either is null the message goes out as plain text, and a lone type or data is
            // dropped.
            if (mediaType != null && mediaData != null) {
                messageRepository.sendMediaMessage(target.id, mediaType, mediaData, content)
            } else {
                messageRepository.sendTextMessage(target.id, content)
            }
        }
    }
}
