/*
 * Builds the chats tab from five view-model flows: conversations, contacts, groups, mesh status
 * and connected peers. Contacts and conversations are cross-checked by public key. A conversation
 * whose participant is not a contact is drawn as a request with an accept button, and a contact
 * with no conversation is listed in its own section at the end. Every row goes through
 * ChatListRow, which lays out an avatar, a title, one line of text and trailing content that
 * differs by row kind. Clicks are passed up through the callbacks; only accepting a request also
 * calls the view model.
 */
package com.jalvodor.messenger.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.Badge
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Conversation
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.ConversationsViewModel
import java.text.DateFormat
import java.util.Date

/**
 * The chats tab: one-to-one conversations (a sender who is not a contact yet shows as a message
 * request to accept), the groups, and the contacts not written to yet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsTabScreen(
    onChatClick: (String) -> Unit,
    onGroupClick: (String) -> Unit,
    onNewMessage: () -> Unit,
    onSettingsClick: () -> Unit,
    onQrCode: () -> Unit,
    onDiscoverGroups: () -> Unit,
    onAcceptContact: (String) -> Unit,
    viewModel: ConversationsViewModel = hiltViewModel()
) {
    // Each flow is collected as a State and read through .value, so every read below subscribes
    // this composable to that flow.
    val conversations = viewModel.conversations.collectAsState()
    val contacts = viewModel.contacts.collectAsState()
    val groups = viewModel.groupConversations.collectAsState()
    val meshStatus = viewModel.meshStatus.collectAsState()
    val connectedPeers = viewModel.connectedPeers.collectAsState()

    // Building key sets once per composition keeps the membership checks below cheap for each row.
    val contactKeys = contacts.value.map { it.publicKey }.toSet()
    val conversationKeys = conversations.value.map { it.participantPublicKey }.toSet()
    // These are the contacts with no conversation yet. For example, contacts A and B with
    // conversations for A and C leave B here, while C shows as a request because it is not in
    // contactKeys.
    val contactsWithoutChat = contacts.value.filter { it.publicKey !in conversationKeys }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { ConversationsScreenHeader(meshStatus, connectedPeers) },
                actions = { ConversationsTopBarActions(onQRCodeClick = onQrCode, onSettingsClick = onSettingsClick) },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNewMessage, containerColor = OSHIPurple) {
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.chats_new_message))
            }
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The empty message appears only when all three lists are empty. Even then, the groups
            // header below is still drawn under it.
            if (conversations.value.isEmpty() && groups.value.isEmpty() && contactsWithoutChat.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(R.string.chats_empty), style = MaterialTheme.typography.titleMedium)
                        Text(stringResource(R.string.chats_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            // Each section prefixes its keys with c:, g: or k:, so an id in one section cannot
            // collide with an id in another. LazyColumn requires every key in the list to be
            // unique.
            items(conversations.value, key = { "c:" + it.participantPublicKey }) { conversation ->
                val isRequest = conversation.participantPublicKey !in contactKeys
                ConversationRow(
                    conversation = conversation,
                    isRequest = isRequest,
                    onClick = remember(onChatClick, conversation) { ConversationItemClick(onChatClick, conversation) },
                    onAccept = {
                        viewModel.acceptContact(conversation.participantPublicKey, conversation.participantAlias)
                        onAcceptContact(conversation.participantPublicKey)
                    },
                )
            }
            // The groups header is always drawn, even when there are no groups, so the discover
            // button stays reachable on an empty list.
            item {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.bottom_nav_groups),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = onDiscoverGroups) {
                        Icon(Icons.Default.Explore, contentDescription = null)
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(stringResource(R.string.chats_discover_groups))
                    }
                }
            }
            items(groups.value, key = { "g:" + it.group.id }) { groupConversation ->
                GroupRow(groupConversation, onClick = { onGroupClick(groupConversation.group.id) })
            }
            // The contacts header and its rows appear only when at least one contact has no
            // conversation.
            if (contactsWithoutChat.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.chats_contacts),
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    )
                }
                items(contactsWithoutChat, key = { "k:" + it.publicKey }) { contact ->
                    ContactRow(contact, onClick = { onChatClick(contact.publicKey) })
                }
            }
        }
    }
}

@Composable
private fun ConversationRow(conversation: Conversation, isRequest: Boolean, onClick: () -> Unit, onAccept: () -> Unit) {
    val last = conversation.lastMessage
    // Text wins over media. A message with both shows its text, one with only media shows the
    // generic media label, and one with neither gives an empty line.
    val preview = when {
        last.content.isNotEmpty() -> last.content
        last.mediaType != null -> stringResource(R.string.chats_media)
        else -> ""
    }
    ChatListRow(
        title = conversation.participantAlias,
        subtitle = when {
            isRequest -> stringResource(R.string.chats_request)
            last.isFromMe -> stringResource(R.string.chats_you_prefix, preview)
            else -> preview
        },
        picture = conversation.participantProfilePicture,
        onClick = onClick,
    ) {
        Column(horizontalAlignment = Alignment.End) {
            // Only the time of day is shown, in the default locale's short style, even for
            // messages from earlier days.
            Text(
                DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(last.timestamp)),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The badge is drawn only for a positive unread count; a count of zero shows nothing.
            if (conversation.unreadCount > 0) {
                Badge(containerColor = OSHIPurple) { Text(conversation.unreadCount.toString()) }
            }
            if (isRequest) {
                TextButton(onClick = onAccept) { Text(stringResource(R.string.chats_accept)) }
            }
        }
    }
}

@Composable
private fun GroupRow(groupConversation: GroupConversation, onClick: () -> Unit) {
    val last = groupConversation.lastMessage
    ChatListRow(
        title = groupConversation.group.name,
        subtitle = last?.let { if (it.senderName.isNotEmpty()) "${it.senderName}: ${it.content}" else it.content } ?: "",
        picture = groupConversation.group.groupImage,
        onClick = onClick,
    ) {
        if (groupConversation.unreadCount > 0) {
            Badge(containerColor = OSHIPurple) { Text(groupConversation.unreadCount.toString()) }
        }
    }
}

@Composable
private fun ContactRow(contact: Contact, onClick: () -> Unit) {
    // The subtitle is the first 16 characters of the key followed by an ellipsis. The ellipsis is
    // added even when the key is shorter than 16 characters.
    ChatListRow(title = contact.alias, subtitle = contact.publicKey.take(16) + "…", picture = contact.profilePicture, onClick = onClick) {}
}

/** One row of the list: avatar (picture or initial), title, one line of text, trailing content. */
@Composable
private fun ChatListRow(
    title: String,
    subtitle: String,
    picture: ByteArray?,
    onClick: () -> Unit,
    trailing: @Composable () -> Unit,
) {
    // The whole row is the click target. Padding is applied after clickable, so the ripple covers
    // the padded area too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatListAvatar(title, picture)
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the text column the space left between the avatar and the trailing
        // content. Long titles are therefore cut with an ellipsis instead of pushing the trailing
        // items off the row.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Center) {
            Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        trailing()
    }
}

/**
 * Draws a 48 dp circular avatar. It uses the decoded picture when the bytes decode, and otherwise
 * the first letter of name on a tinted circle.
 */
@Composable
internal fun ChatListAvatar(name: String, picture: ByteArray?) {
    // The decode is remembered on picture. A ByteArray key compares by reference, so a new array
    // holding the same bytes is decoded again. BitmapFactory returns null for bytes it cannot
    // decode, which falls through to the letter avatar.
    val bitmap = remember(picture) { picture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }
    if (bitmap != null) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(48.dp).clip(CircleShape),
        )
    } else {
        Box(
            modifier = Modifier.size(48.dp).clip(CircleShape).background(OSHIPurple.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            // An empty name yields no character, which leaves the circle blank.
            Text(name.take(1).uppercase(), color = OSHIPurple, fontWeight = FontWeight.Bold)
        }
    }
}
