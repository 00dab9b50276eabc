package com.jalvodor.messenger.ui.screens

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * One group's conversation: its messages (or the search results while searching), the input
 * row, and an info sheet with the members and the invite QR code.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupChatScreen(
    groupId: String,
    onBack: () -> Unit,
    onStartCall: () -> Unit,
    onStartGroupCall: () -> Unit,
    onNavigateToChat: (String) -> Unit,
    onNavigateToMap: () -> Unit,
    onNavigateToAi: () -> Unit,
    viewModel: GroupChatViewModel = hiltViewModel()
) {
    val group by viewModel.group.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val myPublicKey by viewModel.myPublicKey.collectAsState()
    val contactsMap by viewModel.contactsMap.collectAsState()
    val isSearchActive by viewModel.isSearchActive.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    var messageText by remember { mutableStateOf("") }
    var showInfo by remember { mutableStateOf(false) }

    LaunchedEffect(groupId) { viewModel.loadGroup(groupId) }
    DisposableEffect(groupId) { onDispose { viewModel.onGroupClosed() } }

    val shown = if (isSearchActive && searchQuery.value.isNotBlank()) searchResults else messages
    val listState = rememberLazyListState()
    LaunchedEffect(shown.size) { if (shown.isNotEmpty()) listState.scrollToItem(shown.size - 1) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(group?.name.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        group?.let {
                            Text(
                                stringResource(R.string.groups_member_count, it.memberPublicKeys.size),
                                fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.a11y_go_back_button))
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.setSearchActive(!isSearchActive) }) {
                        Icon(Icons.Default.Search, stringResource(R.string.group_chat_search))
                    }
                    IconButton(onClick = onStartGroupCall) {
                        Icon(Icons.Default.Call, stringResource(R.string.group_chat_call))
                    }
                    IconButton(onClick = onNavigateToMap) {
                        Icon(Icons.Default.Map, stringResource(R.string.group_chat_map))
                    }
                    IconButton(onClick = onNavigateToAi) {
                        Icon(Icons.Default.Psychology, stringResource(R.string.group_chat_ai))
                    }
                    IconButton(onClick = { viewModel.toggleMute() }) {
                        val muted = group?.isMuted == true
                        Icon(
                            if (muted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                            stringResource(if (muted) R.string.group_chat_unmute else R.string.group_chat_mute)
                        )
                    }
                    IconButton(onClick = { showInfo = true }) {
                        Icon(Icons.Default.Info, stringResource(R.string.groups_info))
                    }
                }
            )
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            AnimatedVisibility(visible = isSearchActive) {
                GroupChatSearchBar(viewModel, searchQuery)
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                state = listState,
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                items(shown, key = { it.id }) { message ->
                    GroupMessageBubble(message, contactsMap[message.senderPublicKey] ?: message.senderName)
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = messageText,
                    onValueChange = { messageText = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.group_chat_message_hint)) },
                    shape = RoundedCornerShape(24.dp),
                    maxLines = 4
                )
                Spacer(Modifier.width(8.dp))
                IconButton(
                    onClick = {
                        if (messageText.isNotBlank()) {
                            viewModel.sendMessage(messageText.trim())
                            messageText = ""
                        }
                    },
                    modifier = Modifier.background(
                        if (messageText.isNotBlank()) BrandColor else MaterialTheme.colorScheme.surfaceVariant,
                        CircleShape
                    )
                ) {
                    GroupMessageSendIcon(messageText)()
                }
            }
        }
    }

    val currentGroup = group
    if (showInfo && currentGroup != null) {
        ModalBottomSheet(onDismissRequest = { showInfo = false }) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                GroupChatInfoSheetContent(currentGroup, myPublicKey.orEmpty(), onNavigateToChat)()
                GroupChatInviteContent(currentGroup)
            }
        }
    }
}

/** A message bubble: mine on the right in the brand colour, others on the left with the sender's name. */
@Composable
private fun GroupMessageBubble(message: GroupMessage, senderName: String) {
    val time = remember(message.timestamp) { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.timestamp)) }
    Box(Modifier.fillMaxWidth(), contentAlignment = if (message.isFromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = if (message.isFromMe) BrandColor else MaterialTheme.colorScheme.surfaceVariant,
            modifier = Modifier.widthIn(max = 300.dp)
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                if (!message.isFromMe) {
                    Text(senderName, color = BrandColor, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
                Text(message.content, color = if (message.isFromMe) Color.White else MaterialTheme.colorScheme.onSurface)
                Text(
                    time, fontSize = 10.sp,
                    color = if (message.isFromMe) Color.White.copy(alpha = 0.7f) else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/** The invite QR code, drawn inside its white card. */
@Composable
internal fun QrCardContent(bitmap: Bitmap) {
    Image(
        bitmap = bitmap.asImageBitmap(),
        contentDescription = stringResource(R.string.group_chat_invite_to_group),
        modifier = Modifier.fillMaxSize().padding(8.dp)
    )
}

/** Label of the copy-link button; confirms for a moment after a copy. */
@Composable
internal fun CopyButtonLabel(copied: Boolean) {
    Icon(
        if (copied) Icons.Default.Check else Icons.Default.ContentCopy,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = BrandColor
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(if (copied) R.string.group_chat_invite_link_copied else R.string.group_chat_copy_invite_link), color = BrandColor)
}

/**
 * Encodes a group invite link as a black-on-white QR code bitmap, or null when it can't be
 * encoded.
 */
fun generateGroupQRCode(inviteLink: String): Bitmap? {
    return try {
        val matrix = QRCodeWriter().encode(inviteLink, BarcodeFormat.QR_CODE, 512, 512)
        val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.RGB_565)
        for (x in 0 until matrix.width) {
            for (y in 0 until matrix.height) {
                bitmap.setPixel(x, y, if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
            }
        }
        bitmap
    } catch (e: Exception) {
        Log.e("GroupChatScreen", "Failed to generate group QR code", e)
        null
    }
}

/** Two seconds after a copy, turns the copied confirmation off again. */
suspend fun resetCopiedState(copied: Boolean, setCopied: (Boolean) -> Unit) {
    if (copied) {
        delay(2000)
        setCopied(false)
    }
}
