/*
 * Checks the chats tab together with the new-message screen, each over a MessageRepository that
 * repository() builds on an emptied app database. One CryptoManager and one mesh serve as the
 * local identity across tests, and vpsClient is rebuilt with each repository so that incoming
 * messages can be fetched into it. The tests add a contact through the UI, have the view model
 * turn down bad keys, and turn a stranger's message into a contact request that, once accepted,
 * becomes a contact.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.ConversationsViewModel
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin.Companion.waitUntil
import com.jalvodor.messenger.ui.viewmodel.NewMessageViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTabScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * The local identity, shared by the repository, NewMessageViewModel and MeshNetworkManager,
     * and the address the stranger sends to.
     */
    private val crypto = CryptoManager().apply { generateKeyPair() }
    private val mesh = CrossPlatformMesh(context)
    private val meshManager = MeshNetworkManager(context, crypto, mesh)

    private lateinit var vpsClient: VPSClient

    /** Over an empty database, so the lists hold only what the test puts there. */
    private fun repository(): MessageRepository {
        // RelayStandIn.ensure() runs before the client is created, and each call replaces
        // vpsClient with one built for this repository.
        RelayStandIn.ensure()
        vpsClient = VPSClient(crypto)
        val database = AppDatabase.getInstance(context)
        // Room does not allow database access on the main thread by default, so tables are cleared
        // on the IO dispatcher and the caller blocks until that is done.
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
        return MessageRepository(
            context, database, crypto, vpsClient, mesh, GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database),
            ScheduledCallManager(context, vpsClient, database)
        )
    }

    @Test
    fun contactAddedInNewMessageIsListedInTheChatsTab() {
        val repository = repository()
        // The key is exported with exportPublicKey, which is the form typed into the new-message
        // field and later compared against opened.
        val friendKey = CryptoManager().apply { generateKeyPair() }.exportPublicKey()
        // Switching this state swaps the composed content from NewMessageScreen to ChatsTabScreen
        // inside the same setContent.
        val showChats = mutableStateOf(false)
        var opened: String? = null
        compose.setContent {
            if (showChats.value) {
                ChatsTabScreen({}, {}, {}, {}, {}, {}, {}, viewModel = ConversationsViewModel(repository, meshManager))
            } else {
                // Opening a peer records the key it was given and flips to the chats tab, which
                // the waits below observe.
                NewMessageScreen(onBack = {}, onOpenPeer = { opened = it; showChats.value = true }, viewModel = NewMessageViewModel(repository, meshManager, crypto))
            }
        }

        compose.onNodeWithText(context.getString(R.string.new_message_public_key)).performTextInput(friendKey)
        compose.onNodeWithText(context.getString(R.string.new_message_name)).performTextInput("Dana")
        compose.onNodeWithText(context.getString(R.string.new_message_add)).performClick()
        compose.waitUntil(5_000) { showChats.value }

        // The key handed to onOpenPeer must be the one that was typed in.
        assertEquals(friendKey, opened)
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Dana")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun newMessageRefusesAKeyThatIsNotOneAndItsOwnKey() = runBlocking {
        val repository = repository()
        val viewModel = NewMessageViewModel(repository, meshManager, crypto)

        // A string that is not a key is turned down with false.
        assertFalse(viewModel.addContact("not a key", "Eve"))
        // The user's own key is also turned down with false.
        assertFalse(viewModel.addContact(crypto.exportPublicKey(), "Me"))
        // Neither turned-down attempt may have left a contact behind in the repository.
        assertTrue(repository.getAllContacts().first().none { it.alias == "Eve" || it.publicKey == crypto.exportPublicKey() })
    }

    @Test
    fun messageFromAStrangerIsARequestThatAcceptingMakesAContact() {
        val repository = repository()
        val stranger = CryptoManager().apply { generateKeyPair() }
        runBlocking {
            // The send must succeed, and the fetch then puts the stranger's message into this
            // repository before the tab is shown.
            assertTrue(VPSClient(stranger).sendMessage(crypto.exportPublicKey(), "hello from nearby"))
            vpsClient.fetchMessages()
        }
        var accepted: String? = null
        compose.setContent {
            ChatsTabScreen({}, {}, {}, {}, {}, {}, onAcceptContact = { accepted = it }, viewModel = ConversationsViewModel(repository, meshManager))
        }

        // The stranger is shown as a request, not as a contact, until it is accepted.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(context.getString(R.string.chats_request))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.chats_accept)).performClick()
        compose.waitUntil(5_000) { accepted != null }

        // Accepting passes the stranger's exported key to onAcceptContact.
        assertEquals(stranger.exportPublicKey(), accepted)
        // The contact then has to appear in the repository with that key, polled with the
        // MainViewModelJoin waitUntil.
        waitUntil { runBlocking { repository.getAllContacts().first().any { it.publicKey == accepted } } }
    }
}
