/*
 * Assembles the one-to-one conversation screen from view-model flows and local UI state.
 * ChatViewModel and NLPViewModel flows are collected into Compose state. The list, the bars and
 * the input read that state, and user actions call back into the view models or flip local boolean
 * flags. Those flags are passed down to the top-bar actions and the input content, and they decide
 * which dialog or sheet is composed at the end of ChatScreen. The list is drawn in reverse over
 * displayMessages, so index 0 is the newest message. Auto-scroll, search jumps and the floating
 * date all use indexes into that reversed list.
 */
package com.jalvodor.messenger.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.model.ReactionEmojis
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.WallpaperManager
import com.jalvodor.messenger.ui.components.ChatWallpaper
import com.jalvodor.messenger.ui.components.ColorOption
import com.jalvodor.messenger.ui.components.EmojiOption
import com.jalvodor.messenger.ui.components.ForwardPickerSheet
import com.jalvodor.messenger.ui.components.LinkifyText
import com.jalvodor.messenger.ui.components.ProfileLinksPinnedBar
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import com.jalvodor.messenger.util.MessageSanitizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * One-to-one conversation with [contactPublicKey]: the messages over the conversation's wallpaper,
 * newest at the bottom, the input (text with AI helpers, or a voice recording), in-conversation
 * search, the pinned message, the contact's shared profile links, the contact's menu (wallpaper,
 * alias, block...) and, from the attachment menu, a safety check-in with the contact.
 * [onVideoCall] starts a call (true for video), and [onSharedMapCreated] opens a shared location
 * on the map with its latitude, longitude, label, the contact's name and picture, whether it is
 * live and its session id.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    contactPublicKey: String,
    onBack: () -> Unit,
    onVideoCall: (Boolean) -> Unit,
    onOpenMap: () -> Unit,
    onSharedMapCreated: (Double, Double, String?, String?, ByteArray?, Boolean, String) -> Unit,
    onAIChat: () -> Unit,
    viewModel: ChatViewModel = hiltViewModel(),
    nlpViewModel: NLPViewModel = hiltViewModel()
) {
    // Keyed on the contact key, so this runs on first composition and again whenever the screen is
    // shown for another contact. It also runs once more below whenever unread messages arrive.
    LaunchedEffect(contactPublicKey) { viewModel.openConversation(contactPublicKey) }

    // Rows compare by id alone, so these states take every emission to show edits and renames.
    val messages = remember { mutableStateOf(emptyList<Message>(), neverEqualPolicy()) }
    val contact = remember { mutableStateOf<Contact?>(null, neverEqualPolicy()) }
    // Both collections run while the screen stays composed, and they restart only if a different
    // view model is supplied.
    LaunchedEffect(viewModel) { viewModel.messages.collect { messages.value = it } }
    LaunchedEffect(viewModel) { viewModel.contact.collect { contact.value = it } }
    // The list is laid out in reverse, so index 0 is the newest message.
    val displayMessages = remember { derivedStateOf { messages.value.asReversed() } }

    // Kept as a State object rather than a delegated value, because the top-bar actions receive
    // the State and read .value themselves; the search states below are handled the same way for
    // the search surface.
    val isContactBlocked = viewModel.isContactBlocked.collectAsState()
    val isTyping by viewModel.isContactTyping.collectAsState()
    val isSearchActive by viewModel.isSearchActive.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val searchMatches = viewModel.searchMatches.collectAsState()
    val searchMatchIndex = viewModel.searchMatchIndex.collectAsState()
    val currentSearchMatchId by viewModel.currentSearchMatchId.collectAsState()
    // Uses the same never-equal policy as the message list, so a re-emitted pin with new text
    // still recomposes. The pinned bar reads this State directly.
    val pinnedMessage = remember { mutableStateOf<Message?>(null, neverEqualPolicy()) }
    LaunchedEffect(viewModel) { viewModel.pinnedMessage.collect { pinnedMessage.value = it } }
    val wallpaper by viewModel.currentWallpaper.collectAsState()
    // Keyed by message id. shownText checks this map first, then the message's stored
    // editedContent, then its original content.
    val editedMessages by viewModel.editedMessages.collectAsState()
    // A message reads, is edited again, quoted and forwarded with its edited text where it has one.
    fun shownText(message: Message) = editedMessages[message.id] ?: message.editedContent ?: message.content
    val replyToMessage by viewModel.replyToMessage.collectAsState()
    val reactions by viewModel.reactions.collectAsState()
    // A row shows the pause icon only when its id matches and playback is PLAYING. A paused or
    // stopped clip with the same id shows the play icon.
    val playingMessageId by viewModel.playingMessageId.collectAsState()
    val playbackState by viewModel.playbackState.collectAsState()
    // This flag lives in the view model, so the QR dialog below is closed through
    // showContactQr(false) rather than through a local flag.
    val isContactQrShown by viewModel.isContactQrShown.collectAsState()

    // The recorder's duration, waveform and effect are collected here and handed to the input
    // content, which redraws as they change while recording.
    val audioRecorder = viewModel.audioRecorderManager
    val recordingDuration by audioRecorder.recordingDuration.collectAsState()
    val waveformAmplitudes by audioRecorder.waveformAmplitudes.collectAsState()
    val selectedEffect by audioRecorder.selectedEffect.collectAsState()
    val nlpUiState by nlpViewModel.uiState.collectAsState()

    // The same listState drives auto-scroll, search jumps, the date badge and the jump button. The
    // scope launches those scrolls from callbacks.
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    val textFieldFocusRequester = remember { FocusRequester() }

    // Local UI flags and drafts are held with remember rather than rememberSaveable, so they reset
    // if the activity is recreated. Many are passed down as MutableState, so child composables can
    // open the matching dialog or sheet at the bottom of this function.
    val showMoreMenu = remember { mutableStateOf(false) }
    val showWallpaperPicker = remember { mutableStateOf(false) }
    val aliasText = remember { mutableStateOf("") }
    val showAliasDialog = remember { mutableStateOf(false) }
    val showResetSessionConfirm = remember { mutableStateOf(false) }
    val showDeleteConversationConfirm = remember { mutableStateOf(false) }
    val messageText = remember { mutableStateOf("") }
    val processingAction = remember { mutableStateOf<NLPViewModel.AIAction?>(null) }
    val showAiSheet = remember { mutableStateOf(false) }
    val showAttachmentMenu = remember { mutableStateOf(false) }
    val showLocationSheet = remember { mutableStateOf(false) }
    val showCheckInSheet = remember { mutableStateOf(false) }
    // Set by a bubble's edit action, which also copies the message's shown text into the draft.
    // Both are handed to the input content.
    val editingMessage = remember { mutableStateOf<Message?>(null) }
    val showRecordingHint = remember { mutableStateOf(false) }
    val isRecordingState = remember { mutableStateOf(false) }
    val recordingCancelOffset = remember { mutableStateOf(0f) }
    val forwardingMessage = remember { mutableStateOf<Message?>(null) }
    // A refused permission takes the hint away again, so the next tap explains recording anew.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        showRecordingHint.value = granted
    }

    // GetContent gives a null uri on cancel, and openInputStream can give null, so in either case
    // nothing is sent. The picked file is read fully into a byte array before sendImageMessage is
    // called.
    val context = LocalContext.current
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
            ?.let { viewModel.sendImageMessage(it) }
    }

    // Falls back to the first 8 characters of the public key while the contact is unknown or has
    // no alias. A key starting "ab12cd34ef" shows as "ab12cd34".
    val contactName = contact.value?.alias ?: contactPublicKey.take(8)

    // A finished AI correction or improvement replaces the draft it was asked for.
    LaunchedEffect(nlpUiState.resultVersion, nlpUiState.isLoading) {
        // processingAction is set only by the input content, so results started elsewhere, such as
        // from the AI sheet, leave the draft alone. Keying on resultVersion as well as isLoading
        // reruns this for each new result, even when its text matches the last one. Clearing
        // processingAction stops a later result from overwriting the draft again.
        if (processingAction.value != null && !nlpUiState.isLoading && nlpUiState.correctedText.isNotEmpty()) {
            messageText.value = nlpUiState.correctedText
            processingAction.value = null
        }
    }
    // Quick replies follow the newest message from the contact.
    val lastIncoming = messages.value.lastOrNull { !it.isFromMe && it.mediaType == null }
    // messages is oldest first, so lastOrNull finds the newest incoming text-only message. Because
    // this is keyed on its id, replies are regenerated only when a newer message arrives, not when
    // the same message is edited.
    LaunchedEffect(lastIncoming?.id) {
        lastIncoming?.let { nlpViewModel.generateSmartReplies(it.content) }
    }
    // What the contact sends while the chat is open is read too.
    val unreadCount = messages.value.count { !it.isFromMe && !it.isRead }
    // Keyed on the count. Going from 0 to 2 unread calls openConversation, while the drop back to
    // 0 after they are read does nothing.
    LaunchedEffect(unreadCount) {
        if (unreadCount > 0) viewModel.openConversation(contactPublicKey)
    }
    // A new message, sent or received, comes into view when the list was at its newest end where
    // its last scroll ended; otherwise the list keeps its place.
    val atNewestEnd = remember { mutableStateOf(true) }
    // atNewestEnd is updated only when a scroll stops, so the user's last resting position
    // decides. In reverse layout index 0 is the newest message, so resting at index 5 makes it
    // false.
    LaunchedEffect(listState) {
        snapshotFlow { listState.isScrollInProgress }.collect { scrolling ->
            if (!scrolling) atNewestEnd.value = listState.firstVisibleItemIndex == 0
        }
    }
    val newestId = displayMessages.value.firstOrNull()?.id
    // Keyed on the newest id, so edits, reactions or older messages leave the position alone.
    // scrollToItem jumps without animation.
    LaunchedEffect(newestId) {
        if (atNewestEnd.value) listState.scrollToItem(0)
    }
    LaunchedEffect(currentSearchMatchId) {
        // Items are displayMessages in order, so this index is also the list index. It is -1 when
        // there is no match or the match is not loaded, and then nothing scrolls.
        val index = displayMessages.value.indexOfFirst { it.id == currentSearchMatchId }
        if (index >= 0) scrollToSearchMatch(listState, index)
    }

    // In reverse layout firstVisibleItemIndex is the bottom-most visible row, so the badge shows
    // that row's day. getOrNull yields null on an empty list, which hides the badge.
    val floatingDate = remember {
        derivedStateOf {
            displayMessages.value.getOrNull(listState.firstVisibleItemIndex)?.let { formatDay(it.timestamp) }
        }
    }
    // Built once per list state and then reused. It holds the pinned and display State objects
    // rather than their values, so it reflects later changes without being rebuilt.
    val pinnedContent = remember(listState) {
        PinnedMessageAnimatedContent(pinnedMessage, displayMessages, coroutineScope, listState)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.chat_back))
                    }
                },
                title = {
                    Column {
                        Text(contactName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (isTyping) {
                            Text(stringResource(R.string.chat_typing), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                },
                actions = {
                    ChatScreenTopBarActions(
                        onNavigateToMap = onOpenMap,
                        onNavigateToAIChat = onAIChat,
                        onCallClick = onVideoCall,
                        showMoreMenu = showMoreMenu,
                        viewModel = viewModel,
                        contact = contact,
                        showWallpaperPicker = showWallpaperPicker,
                        aliasText = aliasText,
                        showAliasDialog = showAliasDialog,
                        showResetSessionConfirm = showResetSessionConfirm,
                        isContactBlocked = isContactBlocked,
                        showDeleteConversationConfirm = showDeleteConversationConfirm,
                    )
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            AnimatedVisibility(visible = isSearchActive) {
                ChatSearchSurfaceContent(viewModel, searchQuery, searchMatches, searchMatchIndex)
            }
            AnimatedVisibility(visible = pinnedMessage.value != null) { pinnedContent(this) }
            ProfileLinksPinnedBar(viewModel.profileLinksManager, contactPublicKey)
            if (isContactBlocked.value) {
                Text(
                    text = stringResource(R.string.chat_blocked_banner),
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(8.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // weight(1f) gives the list all the height left between the bars above and the input
            // below. The wallpaper is drawn first, so the list sits on top of it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                ChatWallpaperBackground(wallpaper)
                // reverseLayout places item 0 at the bottom, so the list opens at the newest
                // message.
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Keying by id keeps each bubble's remembered state, such as an open menu or a
                    // decoded image, with its message when new messages shift positions.
                    items(displayMessages.value, key = { it.id }) { message ->
                        val replied = message.replyToId?.let { id -> messages.value.find { it.id == id && !it.isDeletedForEveryone } }
                        // The quote is found by searching the whole loaded list for replyToId, so
                        // a reply to a message that was deleted for everyone, or is not loaded,
                        // shows no quote. Reactions are counted per emoji and joined with two
                        // spaces: two "👍" and one "❤" give "👍 2  ❤". Delete for everyone is passed
                        // only for own messages not yet deleted; otherwise that menu item is
                        // hidden. A null sessionId opens the map with an empty string.
                        MessageBubble(
                            // A message deleted for everyone shows no text or media, only that it was deleted.
                            message = if (message.isDeletedForEveryone) message.copy(mediaType = null, mediaData = null) else message,
                            text = if (message.isDeletedForEveryone) stringResource(R.string.chat_message_deleted)
                                else shownText(message),
                            isEdited = message.id in editedMessages || message.editedAt != null,
                            replyQuote = replied?.let { shownText(it) },
                            reactions = reactions[message.id].orEmpty().groupingBy { it.emoji }.eachCount()
                                .entries.joinToString("  ") { (emoji, count) -> if (count > 1) "$emoji $count" else emoji },
                            isSearchMatch = message.id == currentSearchMatchId,
                            isPinned = pinnedMessage.value?.id == message.id,
                            isPlaying = playingMessageId == message.id && playbackState == AudioPlayerManager.PlaybackState.PLAYING,
                            onPlay = { viewModel.playVoiceMessage(message) },
                            onReply = { viewModel.setReplyTo(message) },
                            onReact = { emoji -> viewModel.addReaction(message.id, emoji) },
                            onEdit = { editingMessage.value = message; messageText.value = shownText(message) },
                            onPin = { if (pinnedMessage.value?.id == message.id) viewModel.unpinMessage() else viewModel.pinMessage(message) },
                            onForward = { if (!message.isDeletedForEveryone) forwardingMessage.value = message },
                            onDeleteForMe = { viewModel.deleteMessageForMe(message) },
                            onDeleteForEveryone = { viewModel.deleteMessageForEveryone(message) }.takeIf { message.isFromMe && !message.isDeletedForEveryone },
                            onOpenLocation = { location ->
                                onSharedMapCreated(
                                    location.latitude, location.longitude, location.address, contactName,
                                    contact.value?.profilePicture, location.isLive, location.sessionId ?: ""
                                )
                            }
                        )
                    }
                }
                // Composed after the list, so the date badge and the jump button draw over it.
                ChatListOverlays(listState, floatingDate, coroutineScope)
            }
            // showRecordingHint follows the permission result, and the hint stays hidden while a
            // recording is in progress.
            if (showRecordingHint.value && !isRecordingState.value) {
                Text(
                    text = stringResource(R.string.chat_recording_hint),
                    modifier = Modifier.padding(horizontal = 16.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Shown only while the view model holds a reply target. Its text is sanitized and cut
            // to one line.
            replyToMessage?.let { target ->
                Row(
                    modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(start = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A target deleted for everyone is quoted with the deleted-message text, never
                    // with its old content.
                    Text(
                        text = stringResource(
                            R.string.chat_replying_to,
                            MessageSanitizer.sanitizeForDisplay(
                                if (target.isDeletedForEveryone) stringResource(R.string.chat_message_deleted) else shownText(target)
                            )
                        ),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    IconButton(onClick = { viewModel.setReplyTo(null) }) {
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.chat_cancel))
                    }
                }
            }
            // Swaps between the text input and the recording UI on isRecordingState. The input
            // content flips that flag itself through the State it receives.
            AnimatedContent(targetState = isRecordingState.value, label = "chatInput") { recording ->
                chatScreenInputContent(
                    isRecording = recording,
                    recordingDuration = recordingDuration,
                    waveformAmplitudes = waveformAmplitudes,
                    selectedEffect = selectedEffect,
                    audioRecorder = audioRecorder,
                    viewModel = viewModel,
                    recordingCancelOffset = recordingCancelOffset,
                    nlpViewModel = nlpViewModel,
                    messageText = messageText,
                    nlpUiState = nlpUiState,
                    processingAction = processingAction,
                    showAiSheet = showAiSheet,
                    textFieldFocusRequester = textFieldFocusRequester,
                    permissionLauncher = permissionLauncher,
                    showAttachmentMenu = showAttachmentMenu,
                    showLocationSheet = showLocationSheet,
                    editingMessage = editingMessage,
                    recordingHintShown = false,
                    showRecordingHint = showRecordingHint,
                    isRecordingState = isRecordingState
                )
            }
        }
    }

    // Dialogs and sheets sit outside the Scaffold, so they cover the whole screen. Each one is
    // composed while its flag is true and closed by clearing the flag.
    if (showLocationSheet.value) {
        ChatLocationSheet(viewModel, onDismiss = { showLocationSheet.value = false })
    }
    if (showResetSessionConfirm.value) {
        ResetSessionDialog(contactName, onReset = { viewModel.resetSecureSession() }, onDismiss = { showResetSessionConfirm.value = false })
    }
    if (isContactQrShown) {
        ContactQrDialog(contactName, contactPublicKey, onDismiss = { viewModel.showContactQr(false) })
    }
    // AliasDialog calls onSave and then onDismiss, so saving also closes it.
    if (showAliasDialog.value) {
        AliasDialog(aliasText, onSave = { viewModel.setContactAlias(it) }, onDismiss = { showAliasDialog.value = false })
    }
    if (showAttachmentMenu.value) {
        ModalBottomSheet(onDismissRequest = { showAttachmentMenu.value = false }) {
            TextButton(
                onClick = { showAttachmentMenu.value = false; imagePicker.launch("image/*") },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Icon(Icons.Default.Photo, contentDescription = null)
                Text(stringResource(R.string.chat_attach_photo), modifier = Modifier.padding(start = 12.dp))
            }
            // Closes the attachment sheet before opening the check-in sheet, so only one is open
            // at a time.
            TextButton(
                onClick = { showAttachmentMenu.value = false; showCheckInSheet.value = true },
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) {
                Icon(Icons.Default.Shield, contentDescription = null)
                Text(stringResource(R.string.checkin_title), modifier = Modifier.padding(start = 12.dp))
            }
        }
    }
    if (showCheckInSheet.value) {
        // A started check-in goes straight to the repository as a check-in message to this
        // contact.
        CheckInSheet(
            contactPublicKey = contactPublicKey,
            onDismiss = { showCheckInSheet.value = false },
            onCheckInStarted = { viewModel.messageRepository.sendCheckInMessage(contactPublicKey, it) }
        )
    }
    if (showDeleteConversationConfirm.value) {
        // Confirm deletes the conversation through the view model and closes the dialog.
        // Dismissing or cancelling only closes it.
        AlertDialog(
            onDismissRequest = { showDeleteConversationConfirm.value = false },
            title = { Text(stringResource(R.string.chat_menu_delete_conversation)) },
            text = { Text(stringResource(R.string.chat_delete_conversation_text, contactName)) },
            confirmButton = {
                TextButton(onClick = { viewModel.deleteConversation(); showDeleteConversationConfirm.value = false }) {
                    Text(stringResource(R.string.chat_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConversationConfirm.value = false }) { Text(stringResource(R.string.chat_cancel)) }
            }
        )
    }
    if (showWallpaperPicker.value) {
        // Choosing an option, or the default, applies it and closes the picker.
        WallpaperPickerDialog(
            currentWallpaper = wallpaper,
            onSelect = { viewModel.setWallpaper(it); showWallpaperPicker.value = false },
            onDismiss = { showWallpaperPicker.value = false }
        )
    }
    // Forwards the shown text, edited where it was, together with the message's media. The sheet
    // clears its target both after forwarding and on dismiss.
    forwardingMessage.value?.let { message ->
        ForwardPickerSheet(
            content = shownText(message),
            mediaType = message.mediaType,
            mediaData = message.mediaData,
            onForwarded = { forwardingMessage.value = null },
            onDismiss = { forwardingMessage.value = null }
        )
    }
    if (showAiSheet.value) {
        // Opening the sheet suggests a tone for the contact's last message; the conversation
        // context is the sheet's alone, so the quick bar's Improve rewrites without it again.
        DisposableEffect(Unit) {
            // Keyed on Unit, so the tone is suggested once each time the sheet opens. With no
            // incoming text message, nothing is asked.
            lastIncoming?.let { nlpViewModel.suggestToneForLastMessage(it.content) }
            // Runs when the sheet flag turns false and this block leaves composition.
            onDispose { nlpViewModel.setConversationContext("") }
        }
        // The context is built from the last 10 messages with media ones dropped, as (fromMe,
        // text) pairs in oldest-first order. For example, 10 messages with 3 images give 7 pairs.
        AIShortcutsScreen(
            originalText = messageText.value,
            onDismiss = { showAiSheet.value = false },
            onApply = { messageText.value = it; showAiSheet.value = false },
            conversationContext = nlpViewModel.buildConversationContext(
                messages.value.takeLast(10).filter { it.mediaType == null }.map { it.isFromMe to it.content }
            ),
            contactName = contactName,
            viewModel = nlpViewModel
        )
    }
}

/** The day of the messages in view while scrolling, and the jump back to the newest message. */
@Composable
private fun BoxScope.ChatListOverlays(
    listState: LazyListState,
    floatingDate: State<String?>,
    coroutineScope: CoroutineScope
) {
    // The date badge shows only while a scroll is in progress and a date is known.
    Box(modifier = Modifier.align(Alignment.TopCenter).padding(8.dp)) {
        AnimatedVisibility(
            visible = listState.isScrollInProgress && floatingDate.value != null,
            content = { FloatingDateBadgeContent(floatingDate)(this) }
        )
    }
    // Appears once firstVisibleItemIndex exceeds 3, that is, when at least four of the newest
    // messages are out of view below. At index 3 it stays hidden.
    Box(modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
        AnimatedVisibility(
            visible = listState.firstVisibleItemIndex > 3,
            content = { ScrollToTopButtonContent(coroutineScope, listState)(this) }
        )
    }
}

/**
 * Builds a new formatter on each call, in the default locale: day number, full month name and
 * four-digit year.
 */
private fun formatDay(timestamp: Long): String =
    SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(Date(timestamp))

/**
 * One message: the text it replies to ([replyQuote]), its text with links, its [reactions], time
 * and marks; a long press offers reply, react, edit, pin, forward and delete (for everyone only
 * when [onDeleteForEveryone] is given).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageBubble(
    message: Message,
    text: String,
    isEdited: Boolean,
    replyQuote: String?,
    reactions: String,
    isSearchMatch: Boolean,
    isPinned: Boolean,
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onReply: () -> Unit,
    onReact: (String) -> Unit,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onForward: () -> Unit,
    onDeleteForMe: () -> Unit,
    onDeleteForEveryone: (() -> Unit)?,
    onOpenLocation: (LocationMessage) -> Unit
) {
    val showActions = remember { mutableStateOf(false) }
    // The long-press menu's page: its actions, the reaction emojis or the two ways to delete.
    val menuPage = remember { mutableStateOf(MenuPage.ACTIONS) }
    // Parsed only for location messages and null for every other type. A non-null location changes
    // the tap action and the body, and it suppresses the linkified text.
    val location = if (message.mediaType == MediaType.LOCATION) LocationMessage.fromMessageString(message.content) else null
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = if (message.isFromMe) Alignment.CenterEnd else Alignment.CenterStart
    ) {
        // A search match takes precedence over the own-message purple. White text is used only on
        // an own bubble that is not a match; every other bubble uses onSurface. A tap acts only on
        // location messages, while a long press always opens the menu.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = when {
                isSearchMatch -> MaterialTheme.colorScheme.tertiaryContainer
                message.isFromMe -> OSHIPurple.copy(alpha = 0.85f)
                else -> MaterialTheme.colorScheme.surfaceVariant
            },
            contentColor = if (message.isFromMe && !isSearchMatch) Color.White else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .combinedClickable(
                    onClick = { location?.let(onOpenLocation) },
                    onLongClick = { showActions.value = true }
                )
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The quote is sanitized like the body and cut to two lines.
                if (replyQuote != null) {
                    Text(
                        text = MessageSanitizer.sanitizeForDisplay(replyQuote),
                        modifier = Modifier.padding(bottom = 4.dp)
                            .background(LocalContentColor.current.copy(alpha = 0.1f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                if (location != null) {
                    Icon(Icons.Default.LocationOn, contentDescription = null)
                    // Without an address, the coordinates show to five decimals, so 48.1234567
                    // becomes 48.12346. String.format uses the default locale, so the decimal mark
                    // can be a comma.
                    Text(location.address ?: "%.5f, %.5f".format(location.latitude, location.longitude))
                } else if (message.mediaType == MediaType.AUDIO) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = onPlay) {
                            Icon(
                                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = stringResource(if (isPlaying) R.string.chat_pause else R.string.chat_play)
                            )
                        }
                        Text(text)
                    }
                } else {
                    // Decoded once per id and media type. Data that is not an image, or that
                    // BitmapFactory cannot decode, gives null, and then nothing is drawn.
                    val image = remember(message.id, message.mediaType) {
                        message.mediaData?.takeIf { message.mediaType == MediaType.IMAGE }
                            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    }
                    if (image != null) {
                        Image(
                            image.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop,
                            modifier = Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(12.dp))
                        )
                    }
                }
                // For a deleted message the caller passes the deleted-message text and null media,
                // so only this italic line appears.
                if (message.isDeletedForEveryone) {
                    Text(text, fontStyle = FontStyle.Italic)
                } else if (location == null && message.mediaType != MediaType.AUDIO && text.isNotEmpty()) {
                    LinkifyText(text = MessageSanitizer.sanitizeForDisplay(text), color = LocalContentColor.current)
                }
                if (reactions.isNotEmpty()) {
                    Text(reactions, modifier = Modifier.padding(top = 4.dp))
                }
                val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp))
                // Order is pin, edited label, HH:mm time, then send status, which appears on own
                // messages only. A failed send shows "!", which takes precedence over "✓✓" for
                // read; otherwise the status is "✓".
                val marks = listOfNotNull(
                    if (isPinned) "📌" else null,
                    if (isEdited) stringResource(R.string.chat_edited) else null,
                    time,
                    if (message.isFromMe) (if (message.isFailed) "!" else if (message.isRead) "✓✓" else "✓") else null
                )
                Text(marks.joinToString(" "), style = MaterialTheme.typography.labelSmall, modifier = Modifier.align(Alignment.End))
            }
        }
        // Closing always resets to the actions page, so the menu never reopens on the emoji or
        // delete page.
        val close = { showActions.value = false; menuPage.value = MenuPage.ACTIONS }
        DropdownMenu(expanded = showActions.value, onDismissRequest = close) {
            when (menuPage.value) {
                MenuPage.REACT -> Row {
                    // Picking an emoji closes the menu before the reaction is reported.
                    ReactionEmojis.ALL.forEach { emoji -> TextButton(onClick = { close(); onReact(emoji) }) { Text(emoji) } }
                }
                MenuPage.DELETE -> {
                    // Delete for me is always on the delete page. Delete for everyone appears only
                    // when the caller passed a handler.
                    DropdownMenuItem(text = { Text(stringResource(R.string.chat_delete_for_me)) }, onClick = { close(); onDeleteForMe() })
                    if (onDeleteForEveryone != null) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_delete_for_everyone)) },
                            onClick = { close(); onDeleteForEveryone() }
                        )
                    }
                }
                MenuPage.ACTIONS -> {
                    DropdownMenuItem(text = { Text(stringResource(R.string.chat_reply)) }, onClick = { close(); onReply() })
                    // React and Delete switch the page inside the open menu instead of closing it.
                    DropdownMenuItem(text = { Text(stringResource(R.string.chat_react)) }, onClick = { menuPage.value = MenuPage.REACT })
                    // Edit is offered only for own text-only messages that are not deleted for
                    // everyone.
                    if (message.isFromMe && message.mediaType == null && !message.isDeletedForEveryone) {
                        DropdownMenuItem(text = { Text(stringResource(R.string.chat_edit)) }, onClick = { close(); onEdit() })
                    }
                    DropdownMenuItem(
                        text = { Text(stringResource(if (isPinned) R.string.chat_unpin else R.string.chat_pin)) },
                        onClick = { close(); onPin() }
                    )
                    DropdownMenuItem(text = { Text(stringResource(R.string.chat_forward)) }, onClick = { close(); onForward() })
                    DropdownMenuItem(text = { Text(stringResource(R.string.chat_delete)) }, onClick = { menuPage.value = MenuPage.DELETE })
                }
            }
        }
    }
}

/** The pages of a message's long-press menu. */
private enum class MenuPage { ACTIONS, REACT, DELETE }

/** Paints [wallpaper] behind the message list; the default wallpaper leaves the surface as is. */
@Composable
private fun ChatWallpaperBackground(wallpaper: ChatWallpaper) {
    when (wallpaper) {
        is ChatWallpaper.Default -> Unit
        is ChatWallpaper.SolidColor -> Box(Modifier.fillMaxSize().background(wallpaper.color))
        is ChatWallpaper.Gradient -> Box(Modifier.fillMaxSize().background(Brush.verticalGradient(wallpaper.colors)))
        is ChatWallpaper.EmojiPattern -> Box(Modifier.fillMaxSize().background(wallpaper.backgroundColor)) {
            // Twelve rows of the emoji, each repeated 8 times with three-space gaps, with rows
            // separated by a blank line. They are drawn at 15% black over the background colour.
            Text(
                text = List(12) { (wallpaper.emoji + "   ").repeat(8) }.joinToString("\n\n"),
                modifier = Modifier.padding(12.dp),
                color = Color.Black.copy(alpha = 0.15f)
            )
        }
        is ChatWallpaper.ImageWallpaper -> {
            // Decoded once per wallpaper value. Undecodable data gives null, and then only the
            // surface shows.
            val bitmap = remember(wallpaper) { BitmapFactory.decodeByteArray(wallpaper.imageData, 0, wallpaper.imageData.size) }
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun AliasDialog(aliasText: MutableState<String>, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Save is disabled for blank text. It passes the text to onSave and then dismisses. The text
    // lives in the caller's state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.chat_alias_title)) },
        text = { OutlinedTextField(value = aliasText.value, onValueChange = { aliasText.value = it }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = { onSave(aliasText.value); onDismiss() }, enabled = aliasText.value.isNotBlank()) {
                Text(stringResource(R.string.chat_save))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_cancel)) } }
    )
}

/** The preset solid colours and emoji patterns, and the default wallpaper. */
@Composable
private fun WallpaperPickerDialog(
    currentWallpaper: ChatWallpaper,
    onSelect: (ChatWallpaper) -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Used only for its preset lists, and created once while the dialog stays composed.
    val presets = remember { WallpaperManager(context) }
    // Solid colour presets come first, then each emoji preset on one fixed background colour,
    // shown in a 4-column grid.
    val options: List<ChatWallpaper> = remember {
        presets.getSolidColorPresets().map { ChatWallpaper.SolidColor(it) } +
            presets.getEmojiPresets().map { ChatWallpaper.EmojiPattern(it, Color(0xFFF0F0F0)) }
    }
    // The confirm button does not confirm a pick; it applies the default wallpaper.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.chat_wallpaper_title)) },
        text = {
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.height(280.dp)) {
                // Options are built only from those two kinds, so the else branch draws nothing.
                // An option is marked selected when it equals the current wallpaper.
                items(options) { option ->
                    when (option) {
                        is ChatWallpaper.SolidColor ->
                            ColorOption(color = option.color, isSelected = currentWallpaper == option, onClick = { onSelect(option) })
                        is ChatWallpaper.EmojiPattern ->
                            EmojiOption(emoji = option, isSelected = currentWallpaper == option, onClick = { onSelect(option) })
                        else -> Unit
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSelect(ChatWallpaper.Default) }) { Text(stringResource(R.string.chat_wallpaper_default)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_cancel)) } }
    )
}
