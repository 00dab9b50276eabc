/*
 * Each test flips one setting through SettingsViewModel, waits until the view model's own flow
 * shows the new value, and only then runs the part of the app that reads it: ChatViewModel
 * sending, FCMService posting a notification, MainViewModelJoin creating an identity, or
 * EnhancedCallManager starting a call. The effect is checked where it lands: Dana's relay inbox,
 * Robolectric's shadow NotificationManager, the stored DataStore value, or the call signals Dana
 * polls. repository() also fills the lateinit manager fields, so it must run before they are used.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.service.ScheduledCallManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.FCMService
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.service.VideoCallManager
import com.jalvodor.messenger.ui.awaitOnMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Settings as the rest of the app honours them: each one set through SettingsViewModel and read
 * where the app acts on it, over the real DataStore, with the relay stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner::class)
class SettingsJoinsTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val me = CryptoManager().apply { generateKeyPair() }
    private val database = AppDatabase.getInstance(context)
    /**
     * Dana is only ever the far end; her key pair decrypts what reached her and polls her call
     * signals.
     */
    private val dana = CryptoManager().apply { generateKeyPair() }
    /**
     * These fields are assigned only inside repository(); reading one before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var vps: VPSClient
    private lateinit var typing: TypingIndicatorManager
    private lateinit var actions: MessageActionsManager
    private lateinit var reactions: MessageReactionManager

    private fun repository(): MessageRepository {
        RelayStandIn.ensure()
        vps = VPSClient(me)
        val mesh = CrossPlatformMesh(context, 0)
        typing = TypingIndicatorManager(context, me, vps)
        actions = MessageActionsManager(context, me, vps)
        reactions = MessageReactionManager(context, me, vps, database)
        return MessageRepository(context, database, me, vps, mesh, GroupManager(context, me, vps, crossPlatformMesh = mesh), typing, actions, reactions,
            ScheduledCallManager(context, vps, database))
    }

    /**
     * The default argument builds a fresh repository, which also reassigns vps, typing, actions
     * and reactions; a test that needs those fields to match the view model's repository passes
     * its own, as the typing test does.
     */
    private fun settings(repository: MessageRepository = repository()) = SettingsViewModel(
        context, me, repository, MeshNetworkManager(context, me, CrossPlatformMesh(context, 0)), ScreenshotProtectionManager(context), database
    )

    /** The settings changed here stay out of the other tests. */
    @After
    fun clearSettings() = MainViewModelJoin.clearSettings(context)

    /** What reached Dana through the relay so far, decrypted. */
    private fun danaReceived(): List<String> =
        runBlocking { VPSClient(dana).fetchMessages() }.map { dana.decryptMessageToString(it.encryptedContent, it.senderPublicKey) }

    @Test
    fun typingIndicatorsOffSendNoTypingSignal() {
        val repository = repository()
        val settings = settings(repository)
        settings.setTypingIndicators(false)
        // The chat is built only after the off value shows in the view model, so it reads the
        // setting as already stored.
        awaitOnMain { settings.typingIndicators.value.takeIf { !it } }
        // ChatViewModel gets the same reactions, actions and typing managers that the repository
        // holds, so both act on one set of state.
        val chat = ChatViewModel(
            repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions,
            MediaCompressionManager(context), actions, ProfileLinksManager(context), typing,
            LocationSharingManager(context), DoubleRatchet(me)
        )

        chat.openConversation(dana.exportPublicKeyBase64())
        // Typing before sending is what would produce a typing signal if the setting were on.
        chat.onTextChanged("on my")
        chat.sendMessage("on my way")

        val received = mutableListOf<String>()
        // Each poll's results are added to received, so messages fetched in earlier rounds still
        // count in the final check.
        awaitOnMain(15_000) { received.addAll(danaReceived()); received.takeIf { "on my way" in it } }
        // Equality with a one-item list fails if anything besides the sent text reached Dana
        // during the wait.
        assertEquals(listOf("on my way"), received)
    }

    @Test
    fun previewOffHidesTheNotificationsText() {
        val settings = settings()
        settings.setNotificationPreview(false)
        awaitOnMain { settings.notificationPreview.value.takeIf { !it } }

        // The service is created through Robolectric and handed a data-only RemoteMessage
        // directly; the preview text is in the data, so only the setting can keep it off screen.
        Robolectric.setupService(FCMService::class.java).onMessageReceived(
            RemoteMessage.Builder("relay").setData(mapOf("type" to "message", "senderName" to "Dana", "preview" to "door code 4512")).build()
        )

        // single() also checks that exactly one notification was posted.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // With preview off, both the text (generic "New message") and the title (no sender name)
        // must leave out what the data carried.
        assertEquals("New message", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertTrue("Dana" !in shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun keyCreatedShowsTheCreationDateOfTheIdentity() {
        // Cleared at the start as well, so no key creation date is in the store before the
        // identity is made.
        MainViewModelJoin.clearSettings(context)
        val main = MainViewModelJoin(context, me).viewModel
        runBlocking { main.createIdentity("Ana") }
        // Read straight after createIdentity returns, so the date must already be stored; a
        // settings view model built afterwards must show the same value.
        val created = runBlocking { context.dataStore.data.first()[SettingsViewModel.KEY_KEY_CREATION_DATE] }

        val settings = settings()
        awaitOnMain { settings.keyCreationDate.value.takeIf { it == created } }
    }

    @Test
    fun callSignalsCarryTheChosenPrivacyMode() {
        val settings = settings()
        settings.setCallPrivacyMode("relay")
        awaitOnMain { settings.callPrivacyMode.value.takeIf { it == "relay" } }
        val mesh = CrossPlatformMesh(context, 0)
        // The call manager gets its own in-memory database, while the group call manager uses the
        // shared one's group table.
        val calls = EnhancedCallManager(
            context, VPSClient(me), MeshNetworkManager(context, me, mesh), mesh, me,
            Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build(), VideoCallManager(context, me),
            GroupCallManager(context, VPSClient(me), database.groupDao(), me)
        )
        // The manager is initialized with our own key and name before any call starts.
        calls.initialize(me.exportPublicKeyBase64(), "Ana")

        assertTrue(runBlocking { calls.startCall(dana.exportPublicKeyBase64(), "Dana", false) }.isSuccess)

        // The first signal Dana polls is taken as the call request; its privacyMode must come from
        // the stored setting, not from an argument of startCall.
        val request = awaitOnMain(15_000) { runBlocking { VPSClient(dana).pollCallSignals() }.firstOrNull() }
        assertEquals("relay", request.privacyMode)
        // Cleanup runs only after the assertions pass.
        calls.cleanup()
    }
}
