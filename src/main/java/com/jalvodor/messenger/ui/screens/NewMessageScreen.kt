/*
 * Shows the user's own public key, a form that adds a contact by key and name, nearby mesh peers
 * when there are any, and the saved contacts. The screen's data comes from the view model's flows
 * collected as Compose state, and the form fields live in local remembered state. Adding a contact
 * runs in a coroutine: on success it clears the form and opens the chat, and on failure it marks
 * the key field as wrong. Tapping a peer or a contact opens the chat through onOpenPeer with that
 * entry's public key.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.WifiTethering
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.mesh.MeshPeer
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.NewMessageViewModel
import kotlinx.coroutines.launch

/**
 * Start a one-to-one chat: with a saved contact, with a peer connected over the mesh, or with a
 * new contact added by public key. [onOpenPeer] opens the chat with the chosen key.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewMessageScreen(
    onBack: () -> Unit,
    onOpenPeer: (String) -> Unit,
    viewModel: NewMessageViewModel = hiltViewModel()
) {
    // collectAsState recomposes the screen each time one of these flows emits, so the key, the
    // peer list and the contact list stay current.
    val myPublicKey = viewModel.myPublicKey.collectAsState()
    val contacts = viewModel.contacts.collectAsState()
    val nearbyPeers = viewModel.nearbyPeers.collectAsState()
    // These values are kept across recompositions with plain remember, so they are not restored
    // after the activity is recreated.
    val keyText = remember { mutableStateOf("") }
    val nameText = remember { mutableStateOf("") }
    // Set only when adding fails, and reset by any edit of the key field, so the error shows until
    // the user changes the key.
    val keyError = remember { mutableStateOf(false) }
    // This scope is cancelled when the screen leaves composition, which also cancels an add that
    // is still running.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.new_message_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp)) {
            item {
                Text(stringResource(R.string.new_message_my_key), style = MaterialTheme.typography.labelMedium)
                Text(myPublicKey.value, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                Spacer(modifier = Modifier.height(16.dp))
                Text(stringResource(R.string.new_message_add_contact), style = MaterialTheme.typography.titleSmall)
                // Editing the key also clears keyError.
                OutlinedTextField(
                    value = keyText.value,
                    onValueChange = { keyText.value = it; keyError.value = false },
                    label = { Text(stringResource(R.string.new_message_public_key)) },
                    isError = keyError.value,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = nameText.value,
                    onValueChange = { nameText.value = it },
                    label = { Text(stringResource(R.string.new_message_name)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The button is enabled only while the key field holds non-blank text, so an empty
                // key never reaches addContact; the name may be blank.
                Button(
                    onClick = {
                        scope.launch {
                            // The key is trimmed, so spaces around a pasted key reach neither
                            // addContact nor onOpenPeer; the name is passed as typed.
                            val key = keyText.value.trim()
                            // The boolean result of addContact decides the branch: true clears the
                            // form and opens the chat, false flags the key field.
                            if (viewModel.addContact(key, nameText.value)) {
                                keyText.value = ""
                                nameText.value = ""
                                // The same trimmed key that was added is used to open the chat.
                                onOpenPeer(key)
                            } else {
                                keyError.value = true
                            }
                        }
                    },
                    enabled = keyText.value.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple),
                ) {
                    Text(stringResource(R.string.new_message_add))
                }
                Spacer(modifier = Modifier.height(16.dp))
            }
            // The nearby header and its rows are left out entirely when no peers are connected.
            if (nearbyPeers.value.isNotEmpty()) {
                item {
                    Text(stringResource(R.string.new_message_nearby), style = MaterialTheme.typography.titleSmall)
                }
                // Peer keys start with "p:" and contact keys with "k:", so a peer id and a contact
                // key with the same text still get distinct keys in this one LazyColumn.
                items(nearbyPeers.value, key = { "p:" + it.id }) { peer ->
                    val onConnectPeer = remember(onOpenPeer) { { p: MeshPeer -> onOpenPeer(p.publicKey) } }
                    // The click handler is remembered on onConnectPeer and the peer. onConnectPeer
                    // is remembered on onOpenPeer, so the row gets the same handler object until
                    // one of these changes. A tap opens the chat with the peer's public key.
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clickable(onClick = remember(onConnectPeer, peer) { ConnectPeerAction(onConnectPeer, peer) })
                            .padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // No picture is passed for peers, only the display name.
                        ChatListAvatar(peer.displayName, null)
                        Spacer(modifier = Modifier.width(12.dp))
                        // weight(1f) gives the name column all the width left after the avatar and
                        // the spacer.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(peer.displayName, fontWeight = FontWeight.SemiBold)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Every peer in this list gets the same green online line.
                                Icon(Icons.Default.WifiTethering, contentDescription = null, tint = OSHIGreen)
                                Text(stringResource(R.string.new_message_online), color = OSHIGreen, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
            item {
                Text(stringResource(R.string.new_message_contacts), style = MaterialTheme.typography.titleSmall)
                // When there are no contacts, the header still shows, followed by the empty-list
                // text.
                if (contacts.value.isEmpty()) {
                    Text(stringResource(R.string.new_message_no_contacts), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            items(contacts.value, key = { "k:" + it.publicKey }) { contact ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onOpenPeer(contact.publicKey) }.padding(vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    ChatListAvatar(contact.alias, contact.profilePicture)
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(contact.alias, fontWeight = FontWeight.SemiBold)
                        // Shows the first 16 characters of the key followed by "…"; the ellipsis
                        // is added even when the key is shorter than 16 characters.
                        Text(contact.publicKey.take(16) + "…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}
