/*
 * Holds the state and actions of one open conversation. Everything tied to the conversation flows
 * from _publicKey: openConversation sets it, and messages and contact reload for each new
 * non-empty key. Search matches, the pinned message, the wallpaper and the blocked flag are
 * derived from those values with combine and map. Actions read _publicKey.value at call time and
 * hand the work to the repository or one of the managers, mostly in viewModelScope coroutines.
 * Results come back through the same flows rather than as return values. Search state is local and
 * is reset when another conversation opens.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.model.MessageReaction
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.location.LiveDuration
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.components.ChatWallpaper
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.UUID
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
 * sending (text, voice, location, live location), replies, reactions, editing, deleting,
 * in-conversation search, pinning, blocking, the conversation's wallpaper and its secure session.
 */
@OptIn(ExperimentalCoroutinesApi::class)
@HiltViewModel
class ChatViewModel @Inject constructor(
    val messageRepository: MessageRepository,
    val audioRecorderManager: AudioRecorderManager,
    private val audioPlayerManager: AudioPlayerManager,
    private val messageReactionManager: MessageReactionManager,
    private val mediaCompressionManager: MediaCompressionManager,
    private val messageActionsManager: MessageActionsManager,
    /** The contacts' shared profile links, which the chat's pinned bar shows. */
    val profileLinksManager: ProfileLinksManager,
    private val typingIndicatorManager: TypingIndicatorManager,
    val locationSharingManager: LocationSharingManager,
    private val doubleRatchet: DoubleRatchet
) : ViewModel() {

    /** Public key of the contact whose conversation is open; empty until one is opened. */
    internal val _publicKey = MutableStateFlow("")

    /**
     * Holds back the empty initial key, so nothing loads before a conversation is opened. The
     * messages and contact flows below are built on this with transformLatest, which cancels the
     * work for the previous key as soon as a new one arrives, so rows of the old conversation stop
     * flowing in. Both start eagerly and replay one value, which is what editMessage later reads
     * from replayCache.
     */
    private val openKey = _publicKey.filter { it.isNotEmpty() }

    /*
     * Message and Contact compare by id alone, so a StateFlow would swallow a row that changed
     * (edited, delivered, renamed, blocked). These two replay their latest list or row instead,
     * and hand on every change.
     */

    /** The open conversation's messages, oldest first, less those deleted for this device. */
    @Suppress("UNCHECKED_CAST")
    val messages: SharedFlow<List<Message>> = openKey
        .transformLatest<String, Any?> { pk -> MessagesForContactEmitter(this@ChatViewModel)(this, pk) }
        .map { (it as List<Message>).filterNot { message -> message.isDeleted } }
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    /** The open conversation's contact, null when the key is not a contact. */
    val contact: SharedFlow<Contact?> = openKey
        .transformLatest<String, Any?> { pk -> ContactEmitter(this@ChatViewModel)(this, pk) }
        .map { it as Contact? }
        .shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    /**
     * A missing contact (null) counts as not blocked, and the value is false before the contact
     * first arrives; toggleBlockContact flips this value.
     */
    val isContactBlocked: StateFlow<Boolean> = contact
        .map { it?.isBlocked == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * Built over the typing manager's typingStatus with this view model passed in; false until it
     * first emits.
     */
    val isContactTyping: StateFlow<Boolean> = PublicKeyEnabledFlow(typingIndicatorManager.typingStatus, this)
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Id of the voice message loaded in the player, and whether it is playing. */
    val playingMessageId: StateFlow<String?> = audioPlayerManager.currentMessageId
    val playbackState: StateFlow<AudioPlayerManager.PlaybackState> = audioPlayerManager.playbackState

    /** New texts of edited messages by message id. */
    val editedMessages: StateFlow<Map<String, String>> = messageActionsManager.editedMessages

    /** The message the next sent text replies to, if any. */
    val replyToMessage: StateFlow<Message?> = messageActionsManager.replyToMessage

    /** Reactions by message id. */
    val reactions: StateFlow<Map<String, List<MessageReaction>>> = messageReactionManager.reactions

    // ==================== Search ====================

    private val _isSearchActive = MutableStateFlow(false)
    val isSearchActive: StateFlow<Boolean> = _isSearchActive.asStateFlow()

    /**
     * Cleared when search closes or another conversation opens; every change of the query resets
     * the match index to the first match.
     */
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    /**
     * combine emits only once all three sources have emitted, and messages emits only after a
     * conversation opens, so the list stays empty until then. Afterwards it is recomputed on any
     * new message list, query or active flag.
     */
    val searchMatches: StateFlow<List<String>> = combine(messages, _searchQuery, _isSearchActive) { msgs, query, active ->
        searchMatches(msgs, query, active)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Index into searchMatches; nextSearchMatch and previousSearchMatch keep it between 0 and one
     * less than the match count.
     */
    private val _searchMatchIndex = MutableStateFlow(0)
    val searchMatchIndex: StateFlow<Int> = _searchMatchIndex.asStateFlow()

    /**
     * Recomputed from the match list and the index whenever either changes; null before the first
     * combined value.
     */
    val currentSearchMatchId: StateFlow<String?> = combine(searchMatches, _searchMatchIndex) { matches, index ->
        currentSearchMatchId(matches, index)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ==================== Pins and wallpaper ====================

    /**
     * The open conversation's pinned message; the actions manager keeps each conversation's pin.
     * Like the messages, it hands on every change of the pinned row (an edit, a delete for everyone).
     */
    val pinnedMessage: SharedFlow<Message?> = combine(messageActionsManager.pinnedMessages, messages, _publicKey) { pins, msgs, pk ->
        pinnedMessage(pins, msgs, pk)
    }.shareIn(viewModelScope, SharingStarted.Eagerly, replay = 1)

    /**
     * Looks up the open conversation's entry in the repository's wallpapers map whenever the map
     * or the key changes; Default stands until the first combined value.
     */
    val currentWallpaper: StateFlow<ChatWallpaper> = combine(messageRepository.wallpapers, _publicKey) { map, pk ->
        currentWallpaper(map, pk)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ChatWallpaper.Default)

    /** Open the conversation with [publicKey] and mark what it received as read. */
    fun openConversation(publicKey: String) {
        // Only a different key resets search and drops the pending reply, so reopening the same
        // conversation keeps them; marking as read runs on every call.
        if (_publicKey.value != publicKey) {
            _publicKey.value = publicKey
            _searchQuery.value = ""
            _isSearchActive.value = false
            _searchMatchIndex.value = 0
            messageActionsManager.clearReplyTo()
        }
        // Uses the passed key rather than _publicKey.value, so the read marks land on this
        // conversation even if another one opens meanwhile.
        viewModelScope.launch { messageRepository.markConversationAsRead(publicKey) }
    }

    // ==================== Sending ====================

    fun onTextChanged(text: String) {
        // Hands each change of the draft to the typing manager together with the open key.
        typingIndicatorManager.onTextChanged(_publicKey.value, text)
    }

    /** Send [text], as a reply when a message to reply to is set. */
    fun sendMessage(text: String) {
        // The key and the reply target are captured before the reply is cleared and before the
        // coroutine starts, so the send uses the values in place at the tap.
        val pk = _publicKey.value
        val replyTo = replyToMessage.value
        // Ends the typing indicator for this conversation before anything is sent.
        typingIndicatorManager.userStoppedTyping(pk)
        messageActionsManager.clearReplyTo()
        viewModelScope.launch {
            if (replyTo != null) messageRepository.sendReplyMessage(pk, replyTo, text) else messageRepository.sendTextMessage(pk, text)
        }
    }

    /** Reply to [message] with the next sent text, or send plain texts again when null. */
    fun setReplyTo(message: Message?) {
        messageActionsManager.setReplyTo(message)
    }

    /** React to [messageId] with [emoji]; the same emoji again takes the reaction back. */
    fun addReaction(messageId: String, emoji: String) {
        messageReactionManager.addReaction(messageId, emoji, _publicKey.value)
    }

    /** Delete [message] from this device only. */
    fun deleteMessageForMe(message: Message) {
        viewModelScope.launch { messageRepository.deleteMessageForMe(message.id) }
    }

    /** Delete our [message] on both sides. */
    fun deleteMessageForEveryone(message: Message) {
        messageActionsManager.deleteMessageForEveryone(message, _publicKey.value)
    }

    /**
     * The key is taken before launching, so this voice message goes to this conversation even if
     * another one opens before the coroutine runs.
     */
    fun sendVoiceMessage(audioData: ByteArray, durationSeconds: Float) {
        val pk = _publicKey.value
        viewModelScope.launch { sendVoice(messageRepository, durationSeconds, pk, audioData) }
    }

    /** Send a picked image, compressed for the relay first. */
    fun sendImageMessage(imageData: ByteArray) {
        // Captures the key early, as in sendVoiceMessage; compression runs inside the coroutine
        // and only its data is sent.
        val pk = _publicKey.value
        viewModelScope.launch {
            val compressed = mediaCompressionManager.compressImage(imageData)
            messageRepository.sendMediaMessage(pk, MediaType.IMAGE, compressed.data)
        }
    }

    /** Play a voice message, or pause/resume it when it is the one loaded. */
    fun playVoiceMessage(message: Message) {
        // A message without media data does nothing.
        message.mediaData?.let { audioPlayerManager.play(message.id, it) }
    }

    fun sendLocationMessage(locationMessage: LocationMessage) {
        val pk = _publicKey.value
        viewModelScope.launch { sendLocation(messageRepository, locationMessage, pk) }
    }

    /** Send the device's current location once; [onFailure] hears why there is none. */
    fun shareCurrentLocation(onFailure: (Throwable) -> Unit) {
        // Each result is either sent as a one-time location message or handed to onFailure.
        locationSharingManager.getCurrentLocation { result ->
            result.onSuccess { sendLocationMessage(LocationMessage.oneTime(it)) }.onFailure(onFailure)
        }
    }

    /**
     * Share the live location with this conversation for [duration]: the current location starts
     * the session, and each update of [LocationSharingManager] rewrites it on both sides.
     */
    fun startLiveLocation(duration: LiveDuration, onFailure: (Throwable) -> Unit) {
        // Captured before the asynchronous location request, so the live share stays with this
        // conversation.
        val pk = _publicKey.value
        locationSharingManager.getCurrentLocation { result ->
            result.onSuccess { location ->
                val start = LocationMessage.live(location, duration)
                // The start message goes out first. The start message's sessionId is then handed
                // to startLiveSharing with the key, and every update the manager delivers is sent
                // through sendLocationMessage.
                sendLocationMessage(start)
                locationSharingManager.startLiveSharing(duration.minutes, pk, start.sessionId!!) { sendLocationMessage(it) }
            }.onFailure(onFailure)
        }
    }

    /** End the live share and tell the peer, at the last location sent. */
    fun stopLiveLocation() {
        // Without a running live share there is nothing to stop, and no message is sent.
        val sessionId = locationSharingManager.liveShareSessionId.value ?: return
        // Read before stopLiveSharing is called; the stop message carries this session id and this
        // last location.
        val last = locationSharingManager.currentLocation.value
        locationSharingManager.stopLiveSharing()
        sendLocationMessage(LocationMessage.stopped(sessionId, last))
    }

    /** Replace the text of the message [messageId] of this conversation and tell the peer. */
    fun editMessage(messageId: String, newContent: String) {
        // Looks the id up in the latest list that messages replayed, which leaves out messages
        // deleted for this device. An unknown id, or no list yet, ends the call quietly.
        val message = messages.replayCache.lastOrNull()?.find { it.id == messageId } ?: return
        messageActionsManager.editMessage(message, newContent, _publicKey.value)
    }

    // ==================== Search actions ====================

    fun toggleSearch() {
        // Flips search on or off. Closing it clears the query, opening it keeps whatever query was
        // set, and both reset the index.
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
        // With no matches the index is left as it is.
        if (count == 0) return
        // Wraps past the end: with 3 matches, index 2 goes to (2 + 1) % 3 = 0.
        _searchMatchIndex.value = (_searchMatchIndex.value + 1) % count
    }

    /** Step to the previous match, from the first round to the last. */
    fun previousSearchMatch() {
        val count = searchMatches.value.size
        if (count == 0) return
        // Adding count keeps the left side non-negative: with 3 matches, index 0 goes to (0 - 1 +
        // 3) % 3 = 2.
        _searchMatchIndex.value = (_searchMatchIndex.value - 1 + count) % count
    }

    // ==================== Contact actions ====================

    private val _isContactQrShown = MutableStateFlow(false)
    /** Whether the contact's public key is shown as a QR code. */
    val isContactQrShown: StateFlow<Boolean> = _isContactQrShown.asStateFlow()

    fun showContactQr(shown: Boolean) {
        _isContactQrShown.value = shown
    }

    /**
     * Start a new Double Ratchet session with the contact, this side sending first, and keep it in
     * place of the one kept before.
     */
    fun resetSecureSession() {
        val pk = _publicKey.value
        // The first argument is a new random UUID string on every call, so two resets never pass
        // the same value.
        messageRepository.saveRatchetSession(pk, doubleRatchet.initializeAsInitiator(UUID.randomUUID().toString(), pk))
    }

    fun toggleBlockContact() {
        val pk = _publicKey.value
        // The new value is the opposite of the blocked flag as it stands at the tap. A contact not
        // yet loaded counts as unblocked, so the first toggle blocks.
        val blocked = !isContactBlocked.value
        viewModelScope.launch { messageRepository.setContactBlocked(pk, blocked) }
    }

    fun setContactAlias(alias: String) {
        val pk = _publicKey.value
        // The alias is stored through addContact with surrounding whitespace trimmed.
        viewModelScope.launch { messageRepository.addContact(pk, alias.trim()) }
    }

    /** Delete the open conversation's messages from this device; the peer keeps its copy. */
    fun deleteConversation() {
        val pk = _publicKey.value
        // The pin is removed first, while this conversation's pin entry still exists, and then the
        // messages are deleted.
        unpinMessage()
        viewModelScope.launch { messageRepository.deleteConversation(pk) }
    }

    fun pinMessage(message: Message) {
        messageActionsManager.pinMessageAndSync(message.id, _publicKey.value)
    }

    fun unpinMessage() {
        val pk = _publicKey.value
        // No pin recorded for this conversation means there is nothing to unpin.
        val pinnedId = messageActionsManager.pinnedMessages.value[pk] ?: return
        messageActionsManager.unpinMessageAndSync(pinnedId, pk)
    }

    fun setWallpaper(wallpaper: ChatWallpaper) {
        val pk = _publicKey.value
        // The key is captured before launching, as in the send actions.
        viewModelScope.launch { setWallpaper(messageRepository, wallpaper, pk) }
    }

    override fun onCleared() {
        // Playback is stopped before the view model goes, so a voice message does not keep playing
        // once the chat is closed.
        audioPlayerManager.stop()
        super.onCleared()
    }
}
