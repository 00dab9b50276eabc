/*
 * Drives ChatViewModel, and ForwardPickerViewModel in one test, over the real MessageRepository
 * and database for one fixed identity. viewModel() connects each manager to the same VPSClient,
 * mesh and database and saves the repository and group manager in fields, so tests can change data
 * directly. An offline view model's client points at an unreachable relay, while online tests send
 * and fetch through the relay. Results come from the view model's flows through await, which
 * drains the main looper on each poll. Because identity and database stay the same, a second view
 * model sees the first one's stored messages, as it would after a restart.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.MediaType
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
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.components.ChatWallpaper
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The chat view model joined as Hilt joins it, over the real repository and database; the relay
 * is the stand-in (stubs/relay) or, for offline tests, a closed loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class ChatViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The same identity is used by every view model built in a test, so the "restarted" view model
     * reads the same conversations.
     */
    private val me = CryptoManager().apply { generateKeyPair() }
    /**
     * These are set by viewModel(), so tests call it before they touch vpsClient, repository or
     * groupManager.
     */
    private lateinit var vpsClient: VPSClient
    private lateinit var repository: MessageRepository
    private lateinit var groupManager: GroupManager

    private fun identity() = CryptoManager().apply { generateKeyPair() }

    private fun viewModel(online: Boolean): ChatViewModel {
        if (online) RelayStandIn.ensure()
        // The previous value of the URL property is kept, so the offline override is undone
        // precisely: the old value is restored, or the property is cleared if there was none.
        val previous = System.getProperty("oshi.vps.url")
        if (!online) System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        vpsClient = VPSClient(me)
        if (!online) previous?.let { System.setProperty("oshi.vps.url", it) } ?: System.clearProperty("oshi.vps.url")
        val mesh = CrossPlatformMesh(context)
        groupManager = GroupManager(context, me, vpsClient, crossPlatformMesh = mesh)
        // The reaction manager and the repository use the same AppDatabase singleton.
        val reactions = MessageReactionManager(context, me, vpsClient, AppDatabase.getInstance(context))
        val actions = MessageActionsManager(context, me, vpsClient)
        val typing = TypingIndicatorManager(context, me, vpsClient)
        repository = MessageRepository(context, AppDatabase.getInstance(context), me, vpsClient, mesh, groupManager, typing, actions, reactions,
            ScheduledCallManager(context, vpsClient, AppDatabase.getInstance(context)))
        // The reaction, action and typing managers are the same instances the repository holds, so
        // the view model and the repository share their state.
        return ChatViewModel(
            repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions,
            MediaCompressionManager(context), actions, ProfileLinksManager(context), typing,
            LocationSharingManager(context), DoubleRatchet(me)
        )
    }

    /** The flow's newest value once [predicate] accepts it, while the main looper (viewModelScope's) runs. */
    private fun <T> Flow<T>.await(predicate: (T) -> Boolean): T = awaitOnMain {
        // A SharedFlow, including a StateFlow, is read from its replay cache, because first() on a
        // SharedFlow without replayed values would block this thread until a new emission. Other
        // flows, such as Room queries, are read with first().
        val newest = if (this is SharedFlow<T>) replayCache.takeLast(1) else runBlocking { listOf(first()) }
        // Returns a one-element list once the newest value passes the predicate, and null
        // otherwise, so awaitOnMain keeps polling; .single() then unwraps the value.
        newest.takeIf { it.isNotEmpty() && predicate(it[0]) }
    }.single()

    @Test
    fun typedMessageIsSentThroughTheRelayAndStoredInTheConversation() = runBlocking {
        val vm = viewModel(online = true)
        val friend = identity()
        val friendKey = friend.exportPublicKeyBase64()
        // The conversation is opened before sending, so the message goes to friendKey.
        vm.openConversation(friendKey)

        vm.onTextChanged("on my way")
        vm.sendMessage("on my way")

        val stored = vm.messages.await { it.isNotEmpty() }.single()
        assertEquals("on my way", stored.content)
        val friendClient = VPSClient(friend)
        // The friend fetches with its own client until the relay hands over the message with the
        // same id that was stored locally.
        val received = awaitOnMain { runBlocking { friendClient.fetchMessages() }.find { it.id == stored.id } }
        // Decrypting with the friend's key and the sender's public key shows the relay carried the
        // message encrypted for the friend.
        assertEquals("on my way", friend.decryptMessageToString(received.encryptedContent, received.senderPublicKey))
    }

    @Test
    fun pickedImageIsStoredAsAnImageMessage() = runBlocking {
        val vm = viewModel(online = false)
        vm.openConversation(identity().exportPublicKeyBase64())
        // A 4x4 PNG is made in memory, which is enough for an image message.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()

        vm.sendImageMessage(png)

        val image = vm.messages.await { it.isNotEmpty() }.single()
        assertEquals(MediaType.IMAGE, image.mediaType)
        // The stored media bytes must be exactly the bytes that were sent.
        assertTrue(png.contentEquals(image.mediaData))
    }

    @Test
    fun searchFindsMatchesAndStepsBetweenThemBothWays() = runBlocking {
        val vm = viewModel(online = false)
        val friendKey = identity().exportPublicKeyBase64()
        // The messages are stored through the repository directly, so the view model only loads
        // them.
        listOf("Lunch at noon?", "sure", "where for lunch").forEach { repository.sendTextMessage(friendKey, it) }
        vm.openConversation(friendKey)
        val messages = vm.messages.await { it.size == 3 }

        vm.toggleSearch()
        // "LUNCH" matches "Lunch at noon?" and "where for lunch" but not "sure", so the matches
        // are messages 0 and 2 in that order, regardless of case.
        vm.setSearchQuery("LUNCH")
        assertEquals(listOf(messages[0].id, messages[2].id), vm.searchMatches.await { it.size == 2 })
        // A new search makes the first match the current one.
        vm.currentSearchMatchId.await { it == messages[0].id }

        vm.nextSearchMatch()
        vm.currentSearchMatchId.await { it == messages[2].id }
        // From the last match, next wraps around to the first (message 0).
        vm.nextSearchMatch()
        vm.currentSearchMatchId.await { it == messages[0].id }
        // From the first match, previous wraps around to the last (message 2).
        vm.previousSearchMatch()
        vm.currentSearchMatchId.await { it == messages[2].id }

        vm.closeSearch()
        vm.searchMatches.await { it.isEmpty() }
        // runBlocking returns its last expression, and a JUnit test has to return Unit, so the
        // await result is not returned.
        Unit
    }

    @Test
    fun ownEditIsStoredSurvivesARestartAndIsSearched() = runBlocking {
        val vm = viewModel(online = false)
        val friendKey = identity().exportPublicKeyBase64()
        repository.sendTextMessage(friendKey, "at 6")
        vm.openConversation(friendKey)
        val sent = vm.messages.await { it.isNotEmpty() }.single()

        vm.editMessage(sent.id, "at 7")
        // Checks that the edit was written to the repository, not just to view model state.
        repository.getMessagesForContact(friendKey).await { it.single().editedContent == "at 7" }

        // A second view model over the same identity and database acts as the restart.
        val restarted = viewModel(online = false)
        restarted.openConversation(friendKey)
        restarted.messages.await { it.singleOrNull()?.editedContent == "at 7" }
        restarted.toggleSearch()
        // Searching for the edited text finds the message, so search also looks at editedContent.
        restarted.setSearchQuery("at 7")
        assertEquals(listOf(sent.id), restarted.searchMatches.await { it.isNotEmpty() })
    }

    @Test
    fun blockedContactIsKeptBlockedAndWhatItSendsIsNotStored() = runBlocking {
        val vm = viewModel(online = true)
        val blocked = identity()
        val blockedKey = blocked.exportPublicKeyBase64()
        val other = identity()
        // The contact is stored first, so that opening the conversation gives a non-null contact
        // to block.
        repository.addContact(blockedKey, "Spammer")
        vm.openConversation(blockedKey)
        vm.contact.await { it != null }

        vm.toggleBlockContact()
        vm.isContactBlocked.await { it }
        // The block is saved on the stored contact, not just in the view model.
        assertTrue(repository.getContact(blockedKey).first()!!.isBlocked)

        // Both identities send to this phone through the relay with their own clients.
        assertTrue(VPSClient(blocked).sendMessage(me.exportPublicKeyBase64(), "buy now"))
        assertTrue(VPSClient(other).sendMessage(me.exportPublicKeyBase64(), "hi"))
        vpsClient.fetchMessages()
        // Once the other sender's message is stored, the earlier blocked message in the same fetch
        // has already been handled, so its absence means it was dropped.
        repository.getMessagesForContact(other.exportPublicKeyBase64()).await { it.isNotEmpty() }
        // The relay hands both over in one fetch, the blocked one first.
        assertTrue(repository.getMessagesForContact(blockedKey).first().isEmpty())

        // Toggling again unblocks the contact, both in the view model and in the stored contact.
        vm.toggleBlockContact()
        vm.isContactBlocked.await { !it }
        assertFalse(repository.getContact(blockedKey).first()!!.isBlocked)
    }

    @Test
    fun deletingTheConversationKeepsOtherConversations() = runBlocking {
        val vm = viewModel(online = false)
        val friendKey = identity().exportPublicKeyBase64()
        val otherKey = identity().exportPublicKeyBase64()
        repository.sendTextMessage(friendKey, "first")
        repository.sendTextMessage(otherKey, "elsewhere")
        vm.openConversation(friendKey)
        vm.messages.await { it.size == 1 }

        vm.deleteConversation()

        vm.messages.await { it.isEmpty() }
        // The other contact's conversation still holds its single message after the delete.
        assertEquals("elsewhere", repository.getMessagesForContact(otherKey).first().single().content)
    }

    @Test
    fun messageIsForwardedToAnotherContact() = runBlocking {
        // Called only to set the repository and groupManager fields; the chat view model itself is
        // not needed.
        viewModel(online = false)
        val picker = ForwardPickerViewModel(groupManager, repository)
        val otherKey = identity().exportPublicKeyBase64()
        repository.addContact(otherKey, "Robin")
        // Waits until the picker lists the newly added contact, then takes that target, which
        // carries its saved name.
        val target = picker.targets.await { list -> list.any { it.id == otherKey } }.single { it.id == otherKey }
        assertEquals("Robin", target.name)

        picker.forward(target, "meet at 6", null, null)

        val forwarded = repository.getMessagesForContact(otherKey).await { it.isNotEmpty() }.single()
        assertEquals("meet at 6", forwarded.content)
        // The forwarded copy is stored in the target's conversation as a message sent from this
        // phone.
        assertTrue(forwarded.isFromMe)
    }

    @Test
    fun wallpaperSetForTheConversationIsItsCurrentWallpaper() = runBlocking {
        val vm = viewModel(online = false)
        vm.openConversation(identity().exportPublicKeyBase64())
        val wallpaper = ChatWallpaper.EmojiPattern("\uD83C\uDF38", Color(0xFFFCE4EC))

        vm.setWallpaper(wallpaper)

        // Waits until the current wallpaper is no longer Default, then compares it with the one
        // that was set.
        assertEquals(wallpaper, vm.currentWallpaper.await { it != ChatWallpaper.Default })
    }
}
