/*
 * Builds the AI chat screen entirely from AIChatViewModel's state flows: the chat list, active
 * chat, messages, input text, generation flag, streamed text and availability. Every user action
 * goes straight back to the view model. The only local state is whether the sidebar is open and
 * the list's scroll position. While a reply is generating, an extra streaming bubble follows the
 * stored messages and the send button is disabled. The sidebar is drawn over the conversation, not
 * beside it.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel

/**
 * AI chat: the active chat's messages, the reply streaming in while it is generated, and a
 * sidebar of saved chats (tap to open, swipe to delete).
 */
@Composable
fun AIChatScreen(
    onBack: () -> Unit,
    viewModel: AIChatViewModel = hiltViewModel()
) {
    val chats by viewModel.chats.collectAsState()
    val activeChatId by viewModel.activeChatId.collectAsState()
    val activeChat by viewModel.activeChat.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val inputText by viewModel.inputText.collectAsState()
    val isGenerating by viewModel.isGenerating.collectAsState()
    val streamingText by viewModel.streamingText.collectAsState()
    val isAvailable by viewModel.isAvailable.collectAsState()
    // Plain remember, so the sidebar is closed again whenever the screen re-enters composition.
    var showSidebar by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // Keep the newest message (or the reply being streamed) in view.
    LaunchedEffect(messages.size, isGenerating) {
        // The streaming bubble counts as one more item: 3 messages while generating make 4 items,
        // so the list scrolls to index 3, the bubble. The effect is keyed only on size and flag,
        // so growing streamed text does not scroll again.
        val count = messages.size + if (isGenerating) 1 else 0
        if (count > 0) listState.animateScrollToItem(count - 1)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = activeChat?.title ?: stringResource(R.string.ai_chat_title),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.ai_chat_back))
                    }
                },
                actions = {
                    IconButton(onClick = { showSidebar = !showSidebar }) {
                        Icon(Icons.Default.Forum, contentDescription = stringResource(R.string.ai_chat_chats))
                    }
                    IconButton(onClick = {
                        viewModel.createNewChat()
                        showSidebar = false
                    }) {
                        // Besides creating the chat, this button closes the sidebar so the new
                        // chat is in view.
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.ai_chat_new_chat))
                    }
                    if (messages.isNotEmpty()) {
                        // Clear is offered only when there are messages to clear.
                        IconButton(onClick = { viewModel.clearChat() }) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = stringResource(R.string.ai_chat_clear))
                        }
                    }
                }
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        ) {
            // The column stacks the banner, conversation and input row. The surrounding Box lets
            // the sidebar lie on top of the column.
            Column(modifier = Modifier.fillMaxSize()) {
                // When the view model reports the AI as unavailable, a banner shows the basic-mode
                // notice above the conversation.
                if (!isAvailable) {
                    Surface(color = MaterialTheme.colorScheme.tertiaryContainer, modifier = Modifier.fillMaxWidth()) {
                        Text(
                            text = stringResource(R.string.ai_chat_basic_mode),
                            fontSize = 13.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                }
                // The placeholder shows only when there are no messages and nothing is generating.
                // Once a reply starts, the list appears even for an empty chat, so the streaming
                // bubble can show.
                if (messages.isEmpty() && !isGenerating) {
                    // weight(1f) takes all the height left by the banner and input row, keeping
                    // the input at the bottom; the list in the other branch does the same.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = stringResource(R.string.ai_chat_empty),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.padding(32.dp)
                        )
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        contentPadding = PaddingValues(12.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keyed by message id, so rows keep their state across updates. LazyColumn
                        // rejects duplicate keys, so ids must be unique.
                        items(messages, key = { it.id }) { message ->
                            AIChatMessageBubble(
                                text = message.content,
                                time = message.timeFormatted,
                                isUser = message.isUser
                            )
                        }
                        if (isGenerating) {
                            // A fixed key keeps the streaming bubble as a single item while its
                            // text grows.
                            item(key = "streaming") {
                                AIChatStreamingBubble(streamingText)
                            }
                        }
                    }
                }
                // The input row sits outside the weighted area, so a long conversation never
                // pushes it off screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The field shows the view model's text and sends each edit back through
                    // updateInput. It grows to at most four lines.
                    OutlinedTextField(
                        value = inputText,
                        onValueChange = { viewModel.updateInput(it) },
                        placeholder = { Text(stringResource(R.string.ai_chat_input_hint)) },
                        modifier = Modifier.weight(1f),
                        maxLines = 4
                    )
                    // Send is disabled for blank input, such as only spaces, and while a reply is
                    // still generating.
                    IconButton(
                        onClick = { viewModel.sendMessage() },
                        enabled = inputText.isNotBlank() && !isGenerating
                    ) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.ai_chat_send))
                    }
                }
            }
            if (showSidebar) {
                // Drawn after the column, so it lies over the conversation at the start edge, 300
                // dp wide and full height. Choosing a chat closes the sidebar; deleting one leaves
                // it open.
                ChatSidebar(
                    chats = chats,
                    activeChatId = activeChatId ?: "",
                    onSelectChat = { chat ->
                        viewModel.selectChat(chat.id)
                        showSidebar = false
                    },
                    onDeleteChat = { chat -> viewModel.deleteChat(chat.id) },
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(300.dp)
                )
            }
        }
    }
}

/** The saved chats, newest first; each row is a [SwipeToDeleteChatItem]. */
@Composable
internal fun ChatSidebar(
    chats: List<AIChatViewModel.AIChat>,
    activeChatId: String,
    onSelectChat: (AIChatViewModel.AIChat) -> Unit,
    onDeleteChat: (AIChatViewModel.AIChat) -> Unit,
    modifier: Modifier = Modifier
) {
    // Tonal elevation and a shadow set the sidebar apart from the conversation it covers.
    Surface(modifier = modifier, tonalElevation = 3.dp, shadowElevation = 6.dp) {
        Column {
            Text(
                text = stringResource(R.string.ai_chat_chats),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(16.dp)
            )
            // With no chats, this notice shows above an empty list.
            if (chats.isEmpty()) {
                Text(
                    text = stringResource(R.string.ai_chat_no_chats),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
            }
            // Built on each composition from the current list and callbacks, then called once for
            // each visible index.
            val itemContent = ChatSidebarItemContent(chats, activeChatId, onSelectChat, onDeleteChat)
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Items are addressed by index but keyed by chat id, so chat ids must be unique.
                // When one row is removed, the other rows keep their state.
                items(
                    count = chats.size,
                    key = { index -> chats[index].id },
                    contentType = ChatSidebarContentType({ null }, chats)
                ) { index ->
                    with(itemContent) { invoke(index) }
                }
            }
        }
    }
}

/**
 * Draws one stored message. User messages sit at the end edge in a fixed colour with white text;
 * others sit at the start in the theme's surface variant. Bubbles are at most 300 dp wide, with
 * the time small and at the end edge beneath the text.
 */
@Composable
private fun AIChatMessageBubble(text: String, time: String, isUser: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start
    ) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (isUser) Color(0xFF5616EC) else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp)
        ) {
            Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(
                    text = text,
                    color = if (isUser) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                )
                // The user's time is white at 70% opacity, so it reads softer than the message
                // text.
                Text(
                    text = time,
                    fontSize = 10.sp,
                    color = if (isUser) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Draws the reply in progress at the start edge: a small spinner beside the text streamed so far.
 * While only blank text has arrived, the thinking notice shows instead.
 */
@Composable
private fun AIChatStreamingBubble(streamingText: String) {
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surfaceVariant,
        modifier = Modifier.widthIn(max = 300.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
            Spacer(modifier = Modifier.width(8.dp))
            Text(text = streamingText.ifBlank { stringResource(R.string.ai_chat_thinking) })
        }
    }
}
