package com.jalvodor.messenger.data.repository

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.DeliveryMethod
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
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
 *
 * Kept in src/test/pending, out of the test build, while MessageRepository is left out (it waits
 * for GroupManager); it moves to src/test/kotlin when they are built.
 */
@RunWith(RobolectricTestRunner::class)
class MessageRepositoryTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val me = CryptoManager().apply { generateKeyPair() }
    private lateinit var vpsClient: VPSClient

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
        return MessageRepository(context, AppDatabase.getInstance(context), me, vpsClient, mesh, groupManager)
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
}
