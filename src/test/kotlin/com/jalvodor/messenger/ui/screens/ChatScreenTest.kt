/*
 * Tests Ana's chat with Dana end to end. showDanasChat builds a VPSClient for Ana, either against
 * the running relay or an unreachable address, then wires the repository and managers over the app
 * database and shows ChatScreen. Messages reach the screen in three ways: stored directly through
 * messageDao, sent through the repository, or sent by Dana's own VPSClient and pulled in with
 * waitFor(fetch = true). The helpers find message bubbles by text while excluding the input field,
 * so a draft in the text box never counts as a shown message.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Ana's chat with Dana on the screen, over the real view model, repository and database joined as
 * Hilt joins them. Online, the relay is the stand-in (stubs/relay) and Dana a second identity on
 * it; offline, the relay client points at a closed port.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /**
     * Ana's identity; myKey is the address Dana's client sends to.
     */
    private val me = CryptoManager().apply { generateKeyPair() }
    private val myKey = me.exportPublicKeyBase64()
    /**
     * Dana's full key pair is kept, unlike in the sheets test, so her client can send, decrypt and
     * act as a real peer.
     */
    private val dana = CryptoManager().apply { generateKeyPair() }
    private val danaKey = dana.exportPublicKeyBase64()
    /**
     * The DAO of the singleton database, the same one the repository is given, so direct inserts
     * appear in the chat.
     */
    private val messageDao = AppDatabase.getInstance(context).messageDao()
    private lateinit var vpsClient: VPSClient
    private lateinit var repository: MessageRepository
    private lateinit var viewModel: ChatViewModel

    private fun showDanasChat(online: Boolean = true) {
        MlKitStart.run()
        if (online) RelayStandIn.ensure()
        // The current value is always read, but the property is only overridden and restored in
        // the offline case; online, the client uses whatever is already set.
        val previous = System.getProperty("oshi.vps.url")
        if (!online) System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        vpsClient = VPSClient(me)
        // Restoring right after construction leaves the process-wide property as it was for other
        // tests.
        if (!online) previous?.let { System.setProperty("oshi.vps.url", it) } ?: System.clearProperty("oshi.vps.url")
        val mesh = CrossPlatformMesh(context)
        val reactions = MessageReactionManager(context, me, vpsClient, AppDatabase.getInstance(context))
        val actions = MessageActionsManager(context, me, vpsClient)
        val typing = TypingIndicatorManager(context, me, vpsClient)
        repository = MessageRepository(
            context, AppDatabase.getInstance(context), me, vpsClient, mesh, GroupManager(context, me, vpsClient, crossPlatformMesh = mesh),
            typing, actions, reactions, ScheduledCallManager(context, vpsClient, AppDatabase.getInstance(context))
        )
        viewModel = ChatViewModel(
            repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions,
            MediaCompressionManager(context), actions, ProfileLinksManager(context), typing,
            LocationSharingManager(context), DoubleRatchet(me)
        )
        // Dana is added as a contact before the screen is composed, so the screen opens on a known
        // contact named "Dana".
        runBlocking { repository.addContact(danaKey, "Dana") }
        compose.setContent {
            ChatScreen(
                contactPublicKey = danaKey, onBack = {}, onVideoCall = {}, onOpenMap = {},
                onSharedMapCreated = { _, _, _, _, _, _, _ -> }, onAIChat = {},
                viewModel = viewModel, nlpViewModel = NLPViewModel(NLPManager(context, LocalLLMManager(context)))
            )
        }
    }

    /** Forty messages a minute apart, "note 1" (the oldest) to "note 40", every other one Ana's. */
    private fun storeLongChat() = runBlocking {
        // Starting an hour back, message i is stamped i minutes later: "note 1" is 59 minutes old
        // and "note 40" is 20 minutes old, all in the past.
        val start = System.currentTimeMillis() - 3_600_000
        for (i in 1..40) {
            // Even numbers are Ana's: "note 2" through "note 40" are sent by her, and the odd ones
            // are received from Dana.
            val mine = i % 2 == 0
            messageDao.insert(
                Message(
                    senderPublicKey = if (mine) myKey else danaKey, recipientPublicKey = if (mine) danaKey else myKey,
                    content = "note $i", timestamp = start + i * 60_000L, isFromMe = mine
                )
            )
        }
    }

    /** Waits until [text] is in view (or, with [present] false, gone), fetching from the relay when [fetch]. */
    private fun waitFor(text: String, present: Boolean = true, fetch: Boolean = false) = compose.waitUntil(10_000) {
        // Each poll can first pull Dana's relay messages into the repository before checking the
        // screen.
        if (fetch) runBlocking { vpsClient.fetchMessages() }
        // onNode throws when no node or more than one matches; runCatching turns both into "not
        // displayed". So a text shown twice never counts as present.
        runCatching { compose.onNode(hasText(text) and !hasSetTextAction()).isDisplayed() }.getOrDefault(false) == present
    }

    /**
     * Only a bubble can be long-pressed this way; the same text in the input field is excluded.
     */
    private fun longPress(text: String) = compose.onNode(hasText(text) and !hasSetTextAction()).performTouchInput { longClick() }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Send").performClick()
    }

    @Test
    fun storedMessageIsShownAndATypedOneIsAdded() {
        showDanasChat(online = false)
        // Offline, the message is sent through the repository and is still expected to appear in
        // the chat.
        runBlocking { repository.sendTextMessage(danaKey, "see you at the station") }

        waitFor("see you at the station")
        compose.onNodeWithText("Dana").assertExists()

        send("on my way")
        // The text must appear exactly once and no longer be in the text field, so the field was
        // cleared and the message is not shown twice.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("on my way")).fetchSemanticsNodes().size == 1 &&
            compose.onAllNodes(hasText("on my way") and hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun longChatScrollsToASearchMatchAndBackWithoutCrashing() {
        showDanasChat(online = false)
        storeLongChat()
        waitFor("note 40")

        viewModel.toggleSearch()
        viewModel.setSearchQuery("note 1") // the first match is the oldest message
        waitFor("note 1")
        // Swiping up on the scrollable list moves away from the oldest match, and the next wait
        // expects "note 1" out of view.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
        waitFor("note 1", present = false)
    }

    @Test
    fun newMessageSentOrReceivedComesIntoView() {
        showDanasChat()
        storeLongChat()
        waitFor("note 40")

        send("on my way")
        waitFor("on my way")
        // Dana's client sends a plain string straight to Ana's key; Ana's screen only sees it
        // after waitFor's fetch.
        runBlocking { VPSClient(dana).sendMessage(myKey, "see you there") }
        waitFor("see you there", fetch = true)
    }

    @Test
    fun menuRepliesReactsAndDeletesAndDanaGetsEach() {
        showDanasChat()
        val lunch = Message(senderPublicKey = danaKey, recipientPublicKey = myKey, content = "lunch?", isFromMe = false)
        // lunch is stored as received from Dana. at noon is sent through the repository, and
        // getOrThrow gives the stored message whose id the later delete must carry.
        val noon = runBlocking { messageDao.insert(lunch); repository.sendTextMessage(danaKey, "at noon").getOrThrow() }
        waitFor("at noon")

        longPress("lunch?")
        compose.onNodeWithText("React").performClick()
        compose.onNodeWithText("\uD83D\uDC4D").performClick()
        longPress("lunch?")
        compose.onNodeWithText("Reply").performClick()
        // The reply banner quotes the message being answered before the reply text is sent.
        waitFor("Replying to: lunch?")
        send("yes")
        waitFor("yes")
        longPress("at noon")
        compose.onNodeWithText("Delete").performClick()
        // Delete for everyone leaves a placeholder in place of "at noon"; delete for me below
        // removes "yes" from view entirely.
        compose.onNodeWithText("Delete for everyone").performClick()
        waitFor("This message was deleted")
        longPress("yes")
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Delete for me").performClick()
        waitFor("yes", present = false)

        val danaClient = VPSClient(dana)
        val danaActions = MessageActionsManager(context, dana, danaClient)
        val received = mutableListOf<String>()
        compose.waitUntil(10_000) {
            // Fetches are added to received, because each fetch may return only the messages that
            // arrived since the last poll.
            received += runBlocking { danaClient.fetchMessages() }.map { dana.decryptMessageToString(it.encryptedContent, it.senderPublicKey) }
            // The reply is matched by comparing parsed forms against one Dana's own manager builds
            // for lunch and "yes", not by comparing raw strings.
            received.any { danaActions.parseReply(it) == danaActions.parseReply(danaActions.createReplyContent(lunch, "yes")) } &&
                received.any { it.contains("REACTION") && it.contains(lunch.id) && it.contains("\uD83D\uDC4D") } &&
                received.any { danaActions.isDelete(it) && it.contains(noon.id) }
        }
    }

    @Test
    fun danasReplyReactionAndDeleteShow() {
        showDanasChat()
        val danaClient = VPSClient(dana)
        val danaActions = MessageActionsManager(context, dana, danaClient)
        val noon = runBlocking { repository.sendTextMessage(danaKey, "at noon").getOrThrow() }
        val lunch = Message(senderPublicKey = danaKey, recipientPublicKey = myKey, content = "lunch?", isFromMe = true)
        // Sending with lunch.id gives Ana's stored copy the same id, so Dana's later
        // delete-for-everyone can target it.
        runBlocking { danaClient.sendMessage(myKey, dana.encryptMessage(lunch.content, myKey), lunch.id) }
        waitFor("lunch?", fetch = true)

        runBlocking { danaClient.sendMessage(myKey, danaActions.createReplyContent(noon, "great")) }
        // Dana's reaction manager gets a throwaway in-memory database, so her side keeps no rows
        // in Ana's singleton database.
        MessageReactionManager(context, dana, danaClient, Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build())
            .addReaction(noon.id, "❤️", myKey)
        danaActions.deleteMessageForEveryone(lunch, myKey)

        waitFor("great", fetch = true)
        waitFor("❤️", fetch = true)
        waitFor("This message was deleted", fetch = true)
        waitFor("lunch?", present = false)
        // Ana's message in its bubble and quoted above Dana's reply; no raw reply form anywhere.
        assertEquals(2, compose.onAllNodes(hasText("at noon")).fetchSemanticsNodes().size)
        compose.onNode(hasText("REPLY", substring = true)).assertDoesNotExist()
    }

    @Test
    fun messageArrivingWhileTheChatIsOpenIsRead() {
        showDanasChat()
        runBlocking { VPSClient(dana).sendMessage(myKey, "are you there?") }

        waitFor("are you there?", fetch = true)
        // The view model marks it read on the main looper.
        awaitOnMain {
            // single throws unless there is exactly one conversation with Dana. The block yields
            // null until its unread count has dropped to zero.
            runBlocking { repository.getConversations().first() }.single { it.participantPublicKey == danaKey }.takeIf { it.unreadCount == 0 }
        }
    }
}
