package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.components.ChatWallpaper
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * ViewModel for the one-to-one chat screen: the open conversation's contact and messages,
 * sending (text, voice, location), editing, in-conversation search, pinning, blocking and the
 * conversation's wallpaper.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class ChatViewModel @Inject constructor(
    val messageRepository: MessageRepository,
    val audioRecorderManager: AudioRecorderManager,
    private val audioPlayerManager: AudioPlayerManager,
    messageReactionManager: MessageReactionManager,
    private val mediaCompressionManager: MediaCompressionManager,
    private val messageActionsManager: MessageActionsManager,
    /** The contacts' shared profile links, which the chat's pinned bar shows. */
    val profileLinksManager: ProfileLinksManager,
    private val typingIndicatorManager: TypingIndicatorManager
) : ViewModel() {

    /** Public key of the contact whose conversation is open; empty until one is opened. */
    internal val _publicKey = MutableStateFlow("")

    private val openKey = _publicKey.filter { it.isNotEmpty() }

    /*
     * Message and Contact compare by id alone, so a StateFlow would swallow a row that changed
     * (edited, delivered, renamed, blocked). These two replay their latest list or row instead,
     * and hand on every change.
     */

    /** The open conversation's messages, oldest first. */
    @Suppress("UNCHECKED_CAST")
    val messages: SharedFlow<List<Message>> = openKey
        .transformLatest<String, Any?> { pk -> MessagesForContactEmitter(this@ChatViewModel)(this, pk) }
        .map { it as List<Message> }
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    /** The open conversation's contact, null when the key is not a contact. */
    val contact: SharedFlow<Contact?> = openKey
        .transformLatest<String, Any?> { pk -> ContactEmitter(this@ChatViewModel)(this, pk) }
        .map { it as Contact? }
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    val isContactBlocked: StateFlow<Boolean> = contact
        .map { it?.isBlocked == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isContactTyping: StateFlow<Boolean> = PublicKeyEnabledFlow(typingIndicatorManager.typingStatus, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Id of the voice message loaded in the player, and whether it is playing. */
    val playingMessageId: StateFlow<String?> = audioPlayerManager.currentMessageId
    val playbackState: StateFlow<AudioPlayerManager.PlaybackState> = audioPlayerManager.playbackState

    /** New texts of edited messages by message id. */
    val editedMessages: StateFlow<Map<String, String>> = messageActionsManager.editedMessages

    // ==================== Search ====================

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    val searchMatches: StateFlow<List<String>> = combine(messages, _searchQuery, _isSearchActive) { msgs, query, active ->
        searchMatches(msgs, query, active)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _searchMatchIndex = MutableStateFlow(0)
    val searchMatchIndex: StateFlow<Int> = _searchMatchIndex.asStateFlow()

    val currentSearchMatchId: StateFlow<String?> = combine(searchMatches, _searchMatchIndex) { matches, index ->
        currentSearchMatchId(matches, index)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ==================== Pins and wallpaper ====================

    /** Pinned message id by conversation public key. */
    private val pinnedMap = MutableStateFlow<Map<String, String>>(emptyMap())

    val pinnedMessage: StateFlow<Message?> = combine(pinnedMap, messages, _publicKey) { pins, msgs, pk ->
        pinnedMessage(pins, msgs, pk)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val currentWallpaper: StateFlow<ChatWallpaper> = combine(messageRepository.wallpapers, _publicKey) { map, pk ->
        currentWallpaper(map, pk)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ChatWallpaper.Default)

    /** A pin from the peer names the conversation by its sender; an unpin (null) clears that id. */
    private val pinCallback: (String, String?) -> Unit = { messageId, sender ->
        pinnedMap.value = if (sender != null) pinnedMap.value + (sender to messageId)
        else pinnedMap.value.filterValues { it != messageId }
    }

    init {
        messageActionsManager.addPinCallback(pinCallback)
    }

    /** Open the conversation with [publicKey] and mark what it received as read. */
    fun openConversation(publicKey: String) {
        if (_publicKey.value != publicKey) {
            _publicKey.value = publicKey
            _searchQuery.value = ""
            _isSearchActive.value = false
            _searchMatchIndex.value = 0
        }
        viewModelScope.launch { messageRepository.markConversationAsRead(publicKey) }
    }

    // ==================== Sending ====================

    fun onTextChanged(text: String) {
        typingIndicatorManager.onTextChanged(_publicKey.value, text)
    }

    fun sendMessage(text: String) {
        val pk = _publicKey.value
        typingIndicatorManager.userStoppedTyping(pk)
        viewModelScope.launch { messageRepository.sendTextMessage(pk, text) }
    }

    fun sendVoiceMessage(audioData: ByteArray, durationSeconds: Float) {
        val pk = _publicKey.value
        viewModelScope.launch { sendVoice(messageRepository, durationSeconds, pk, audioData) }
    }

    /** Send a picked image, compressed for the relay first. */
    fun sendImageMessage(imageData: ByteArray) {
        val pk = _publicKey.value
        viewModelScope.launch {
            val compressed = mediaCompressionManager.compressImage(imageData)
            messageRepository.sendMediaMessage(pk, MediaType.IMAGE, compressed.data)
        }
    }

    /** Play a voice message, or pause/resume it when it is the one loaded. */
    fun playVoiceMessage(message: Message) {
        message.mediaData?.let { audioPlayerManager.play(message.id, it) }
    }

    fun sendLocationMessage(locationMessage: LocationMessage) {
        val pk = _publicKey.value
        viewModelScope.launch { sendLocation(messageRepository, locationMessage, pk) }
    }

    /** Replace the text of the message [messageId] of this conversation and tell the peer. */
    fun editMessage(messageId: String, newContent: String) {
        val message = messages.replayCache.lastOrNull()?.find { it.id == messageId } ?: return
        messageActionsManager.editMessage(message, newContent, _publicKey.value)
    }

    // ==================== Search actions ====================

    fun toggleSearch() {
        _isSearchActive.value = !_isSearchActive.value
        if (!_isSearchActive.value) {
            _searchQuery.value = ""
        }
        _searchMatchIndex.value = 0
    }

    fun closeSearch() {
        _isSearchActive.value = false
        _searchQuery.value = ""
        _searchMatchIndex.value = 0
    }

    fun setSearchQuery(query: String) {
        _searchQuery.value = query
        _searchMatchIndex.value = 0
    }

    /** Step to the next match, from the last back to the first. */
    fun nextSearchMatch() {
        val count = searchMatches.value.size
        if (count == 0) return
        _searchMatchIndex.value = (_searchMatchIndex.value + 1) % count
    }

    /** Step to the previous match, from the first round to the last. */
    fun previousSearchMatch() {
        val count = searchMatches.value.size
        if (count == 0) return
        _searchMatchIndex.value = (_searchMatchIndex.value - 1 + count) % count
    }

    // ==================== Contact actions ====================

    fun toggleBlockContact() {
        val pk = _publicKey.value
        val blocked = !isContactBlocked.value
        viewModelScope.launch { messageRepository.setContactBlocked(pk, blocked) }
    }

    fun setContactAlias(alias: String) {
        val pk = _publicKey.value
        viewModelScope.launch { messageRepository.addContact(pk, alias.trim()) }
    }

    /** Delete the open conversation's messages from this device; the peer keeps its copy. */
    fun deleteConversation() {
        val pk = _publicKey.value
        unpinMessage()
        viewModelScope.launch { messageRepository.deleteConversation(pk) }
    }

    fun pinMessage(message: Message) {
        val pk = _publicKey.value
        pinnedMap.value = pinnedMap.value + (pk to message.id)
        messageActionsManager.pinMessageAndSync(message.id, pk)
    }

    fun unpinMessage() {
        val pk = _publicKey.value
        val pinnedId = pinnedMap.value[pk] ?: return
        pinnedMap.value = pinnedMap.value - pk
        messageActionsManager.unpinMessageAndSync(pinnedId, pk)
    }

    fun setWallpaper(wallpaper: ChatWallpaper) {
        val pk = _publicKey.value
        viewModelScope.launch { setWallpaper(messageRepository, wallpaper, pk) }
    }

    override fun onCleared() {
        messageActionsManager.removePinCallback(pinCallback)
        audioPlayerManager.stop()
        super.onCleared()
    }
}
