package com.jalvodor.messenger.data.repository

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.DeliveryMethod
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The repository joined as AppModule and Hilt join it. Tests that go through the relay run
 * against the stand-in (stubs/relay, see RelayStandIn); the others point the relay client at a
 * closed loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val me = CryptoManager().apply { generateKeyPair() }
    private lateinit var vpsClient: VPSClient
    private lateinit var typing: TypingIndicatorManager
    private lateinit var reactions: MessageReactionManager

    private fun identity() = CryptoManager().apply { generateKeyPair() }

    private fun repository(relayUrl: String? = null): MessageRepository {
        vpsClient = if (relayUrl == null) {
            RelayStandIn.ensure()
            VPSClient(me)
        } else {
            val previous = System.setProperty("oshi.vps.url", relayUrl)
            VPSClient(me).also { if (previous == null) System.clearProperty("oshi.vps.url") else System.setProperty("oshi.vps.url", previous) }
        }
        val mesh = CrossPlatformMesh(context)
        val groupManager = GroupManager(context, me, vpsClient, crossPlatformMesh = mesh)
        val database = AppDatabase.getInstance(context)
        typing = TypingIndicatorManager(context, me, vpsClient)
        reactions = MessageReactionManager(context, me, vpsClient, database)
        return MessageRepository(context, database, me, vpsClient, mesh, groupManager, typing, MessageActionsManager(context, me, vpsClient), reactions,
            ScheduledCallManager(context, vpsClient, database))
    }

    /** Poll the relay until [arrived] holds; what a peer's manager sends goes out in the background. */
    private suspend fun fetchUntil(arrived: suspend () -> Boolean) {
        repeat(50) {
            if (arrived()) return
            vpsClient.fetchMessages()
            delay(100)
        }
    }

    /** Fetch until [count] messages from [sender] have been handed to the repository. */
    private suspend fun fetchFrom(sender: String, count: Int) {
        var fetched = 0
        withTimeout(5000) {
            while (fetched < count) {
                fetched += vpsClient.fetchMessages().count { it.senderPublicKey == sender }
                delay(50)
            }
        }
    }

    private fun offlineRepository() = repository("http://127.0.0.1:9")

    @Test
    fun contactIsAddedAndReadBack() = runBlocking {
        val repository = offlineRepository()
        val friend = identity().exportPublicKeyBase64()

        repository.addContact(friend, "Dana")
        repository.addContact(friend, "Dana K")

        assertEquals("Dana K", repository.getContact(friend).first()?.alias)
        assertTrue(repository.getAllContacts().first().any { it.publicKey == friend && it.alias == "Dana K" })
    }

    @Test
    fun receivedMessageIsListedUnreadUntilTheConversationIsRead() = runBlocking {
        val repository = repository()
        val sender = identity()
        val senderKey = sender.exportPublicKeyBase64()
        assertTrue(VPSClient(sender).sendMessage(me.exportPublicKeyBase64(), "are you coming?"))

        vpsClient.fetchMessages()
        val conversation = withTimeout(5000) {
            repository.conversations.first { list -> list.any { it.participantPublicKey == senderKey } }
        }.single { it.participantPublicKey == senderKey }
        assertEquals("are you coming?", conversation.lastMessage.content)
        assertEquals(1, conversation.unreadCount)

        repository.markConversationAsRead(senderKey)
        assertEquals(0, repository.getConversations().first().single { it.participantPublicKey == senderKey }.unreadCount)

        // A reply deleted for this device leaves the list's preview, as it leaves the chat.
        repository.deleteMessageForMe(repository.sendTextMessage(senderKey, "yes, at 6").getOrThrow().id)
        assertEquals("are you coming?", repository.getConversations().first().single { it.participantPublicKey == senderKey }.lastMessage.content)
    }

    @Test
    fun anUnreadableMessageIsSkippedAndTheNextOneIsStored() = runBlocking {
        val repository = repository()
        val sender = identity()
        val senderClient = VPSClient(sender)
        val myKey = me.exportPublicKeyBase64()
        assertTrue(senderClient.sendMessage(myKey, "\uD83D\uDDBC\uFE0FWALLPAPER\uD83D\uDDBC\uFE0Fnot json"))
        vpsClient.fetchMessages()

        assertTrue(senderClient.sendMessage(myKey, "still there?"))
        val stored = suspend { repository.getMessagesForContact(sender.exportPublicKeyBase64()).first() }
        fetchUntil { stored().isNotEmpty() }
        assertEquals(listOf("still there?"), stored().map { it.content })
    }

    @Test
    fun sentTextReachesTheRecipientThroughTheRelay() = runBlocking {
        val repository = repository()
        val friend = identity()
        val friendKey = friend.exportPublicKeyBase64()

        val sent = repository.sendTextMessage(friendKey, "on my way").getOrThrow()

        assertEquals(DeliveryMethod.VPS, repository.getMessagesForContact(friendKey).first().single().deliveryMethod)
        val delivered = VPSClient(friend).fetchMessages().single()
        assertEquals(sent.id, delivered.id)
        assertEquals("on my way", friend.decryptMessageToString(delivered.encryptedContent, delivered.senderPublicKey))
    }

    @Test
    fun messageThatCannotBeSentIsKeptAsFailed() = runBlocking {
        val repository = offlineRepository()
        val friend = identity().exportPublicKeyBase64()

        assertTrue(repository.sendTextMessage(friend, "hello?").isFailure)

        assertTrue(repository.getMessagesForContact(friend).first().single().isFailed)
    }

    @Test
    fun liveLocationUpdateRewritesTheMessageOfItsSession() = runBlocking {
        val repository = offlineRepository()
        val friend = identity().exportPublicKeyBase64()
        fun share(lat: Double, isUpdate: Boolean) =
            LocationMessage(lat, 2.0, 0.0, isLive = true, sessionId = "walk", isUpdate = isUpdate).toMessageString()

        repository.sendLocationMessage(friend, share(1.0, isUpdate = false))
        repository.updateLocationMessage(friend, share(1.5, isUpdate = true), "walk")

        val message = repository.getMessagesForContact(friend).first().single()
        assertEquals(1.5, LocationMessage.fromMessageString(message.content)!!.latitude, 0.0)
    }

    @Test
    fun typingIndicatorReachesTheTypingStateAndIsNotStored() = runBlocking {
        val repository = repository()
        val alice = identity()
        val aliceKey = alice.exportPublicKeyBase64()

        TypingIndicatorManager(context, alice, VPSClient(alice)).onTextChanged(me.exportPublicKeyBase64(), "h")

        fetchUntil { typing.isTyping(aliceKey) }
        assertTrue(typing.isTyping(aliceKey))
        assertTrue(repository.getMessagesForContact(aliceKey).first().isEmpty())
    }

    @Test
    fun editAndDeleteOfAReceivedMessageRewriteTheStoredMessageAndAreNotStored() = runBlocking {
        val repository = repository()
        val alice = identity()
        val myKey = me.exportPublicKeyBase64()
        val sent = Message(senderPublicKey = alice.exportPublicKeyBase64(), recipientPublicKey = myKey, content = "at 6", isFromMe = true)
        assertTrue(VPSClient(alice).sendMessage(myKey, alice.encryptMessage(sent.content, myKey), sent.id))
        val stored = suspend { repository.getMessagesForContact(sent.senderPublicKey).first() }
        fetchUntil { stored().isNotEmpty() }
        val aliceActions = MessageActionsManager(context, alice, VPSClient(alice))

        aliceActions.editMessage(sent, "at 7", myKey)
        fetchUntil { stored().single().editedContent != null }
        assertEquals(listOf(Triple(sent.id, "at 6", "at 7")), stored().map { Triple(it.id, it.content, it.editedContent) })
        assertTrue(stored().single().editedAt != null)

        aliceActions.deleteMessageForEveryone(sent, myKey)
        fetchUntil { stored().single().isDeletedForEveryone }
        assertTrue(stored().single().isDeletedForEveryone)
    }

    @Test
    fun editAndDeleteOfAMessageTheirSenderDidNotWriteDoNotApply() = runBlocking {
        val repository = repository()
        val alice = identity()
        val aliceKey = alice.exportPublicKeyBase64()
        val myKey = me.exportPublicKeyBase64()
        val mine = repository.sendTextMessage(aliceKey, "at 6").getOrThrow()
        val aliceActions = MessageActionsManager(context, alice, VPSClient(alice))

        aliceActions.editMessage(mine, "at 7", myKey)
        aliceActions.deleteMessageForEveryone(mine.copy(isFromMe = true), myKey)
        fetchFrom(aliceKey, 2)
        assertTrue(VPSClient(alice).sendMessage(myKey, "ok"))
        val stored = suspend { repository.getMessagesForContact(aliceKey).first() }
        fetchUntil { stored().size == 2 }

        val kept = stored().single { it.id == mine.id }
        assertEquals(Triple("at 6", null, false), Triple(kept.content, kept.editedContent, kept.isDeletedForEveryone))
    }

    @Test
    fun blockedContactsTypingAndEditDoNotApply() = runBlocking {
        val repository = repository()
        val alice = identity()
        val aliceKey = alice.exportPublicKeyBase64()
        val myKey = me.exportPublicKeyBase64()
        val sent = Message(senderPublicKey = aliceKey, recipientPublicKey = myKey, content = "at 6", isFromMe = true)
        assertTrue(VPSClient(alice).sendMessage(myKey, alice.encryptMessage(sent.content, myKey), sent.id))
        val stored = suspend { repository.getMessagesForContact(aliceKey).first() }
        fetchUntil { stored().isNotEmpty() }
        repository.setContactBlocked(aliceKey, true)

        TypingIndicatorManager(context, alice, VPSClient(alice)).onTextChanged(myKey, "h")
        MessageActionsManager(context, alice, VPSClient(alice)).editMessage(sent, "at 7", myKey)
        fetchFrom(aliceKey, 2)
        // A later message from someone else is stored after the blocked contact's two were handled.
        val bob = identity()
        assertTrue(VPSClient(bob).sendMessage(myKey, "hi"))
        fetchUntil { repository.getMessagesForContact(bob.exportPublicKeyBase64()).first().isNotEmpty() }

        assertTrue(!typing.isTyping(aliceKey))
        assertEquals(listOf("at 6" to null), stored().map { it.content to it.editedContent })
    }

    @Test
    fun reactionReachesTheReactionsAndIsNotStored() = runBlocking {
        val repository = repository()
        val alice = identity()
        val aliceKey = alice.exportPublicKeyBase64()
        val messageId = UUID.randomUUID().toString()
        val aliceDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()

        MessageReactionManager(context, alice, VPSClient(alice), aliceDatabase).addReaction(messageId, "\uD83D\uDC4D", me.exportPublicKeyBase64())

        fetchUntil { reactions.reactions.value[messageId] != null }
        assertEquals(listOf(aliceKey to "\uD83D\uDC4D"), reactions.reactions.value[messageId]?.map { it.senderPublicKey to it.emoji })
        assertTrue(repository.getMessagesForContact(aliceKey).first().isEmpty())
    }
}
