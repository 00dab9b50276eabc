/*
 * Exercises the chat screen's sheets and menu over one shared setup. showChat builds the whole
 * chain: a relay client fixed to an unreachable address, the repository and managers over the app
 * database, and a ChatViewModel. It can also store incoming messages from Alex before the screen
 * is shown. The location test feeds GPS fixes through Robolectric's LocationManager shadow and
 * reads the results back from the stored conversation with awaitLocation. The menu test checks the
 * ratchet session saved in shared preferences and decodes the QR dialog's pixels. The AI test
 * waits for the on-device model before using the NLP sheet.
 */
package com.jalvodor.messenger.ui.screens

import android.Manifest
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.encryption.RatchetSession
import com.jalvodor.messenger.network.location.LocationMessage
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The chat screen's location sheet, its menu's session reset and contact QR code, and its AI
 * helpers, over the real view models, database and managers; the relay is a closed port.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenSheetsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The local identity: messages from Alex are addressed to its exported public key.
     */
    private val me = CryptoManager().apply { generateKeyPair() }
    /**
     * Only Alex's public key is kept; the key pair that made it is thrown away, so Alex's messages
     * are written straight to the database, not sent.
     */
    private val friendKey = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()
    /**
     * Both are assigned in showChat, so every test must call it before using them.
     */
    private lateinit var repository: MessageRepository
    private lateinit var nlpManager: NLPManager

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Shows the chat with "Alex" as the app joins it, with [received] from Alex stored first. */
    private fun showChat(vararg received: String) {
        MlKitStart.run()
        // The property is set only while the VPSClient is constructed. Afterwards the earlier
        // value is put back, or the property is cleared, so other tests see it unchanged.
        val previous = System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        val vpsClient = VPSClient(me)
        previous?.let { System.setProperty("oshi.vps.url", it) } ?: System.clearProperty("oshi.vps.url")
        // The singleton app database, shared with the managers below and with the direct DAO
        // inserts.
        val database = AppDatabase.getInstance(context)
        val mesh = CrossPlatformMesh(context)
        val reactions = MessageReactionManager(context, me, vpsClient, database)
        val actions = MessageActionsManager(context, me, vpsClient)
        val typing = TypingIndicatorManager(context, me, vpsClient)
        // No profileLinksManager is passed here, unlike the view model, which gets a
        // ProfileLinksManager of its own.
        repository = MessageRepository(
            context, database, me, vpsClient, mesh, GroupManager(context, me, vpsClient, crossPlatformMesh = mesh), typing, actions, reactions,
            ScheduledCallManager(context, vpsClient, database)
        )
        val viewModel = ChatViewModel(
            repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions, MediaCompressionManager(context),
            actions, ProfileLinksManager(context), typing, LocationSharingManager(context), DoubleRatchet(me)
        )
        // Kept in a field so the AI test can poll isOnDeviceModelAvailable on the same instance
        // the screen's NLPViewModel uses.
        nlpManager = NLPManager(context, LocalLLMManager(context))
        runBlocking {
            repository.addContact(friendKey, "Alex")
            received.forEach {
                // Each text is inserted as an incoming message from Alex to me, in argument order,
                // without going through the relay.
                database.messageDao().insert(Message(senderPublicKey = friendKey, recipientPublicKey = me.exportPublicKeyBase64(), content = it, isFromMe = false))
            }
        }
        compose.setContent {
            ChatScreen(
                contactPublicKey = friendKey, onBack = {}, onVideoCall = {}, onOpenMap = {},
                onSharedMapCreated = { _, _, _, _, _, _, _ -> }, onAIChat = {},
                viewModel = viewModel, nlpViewModel = NLPViewModel(nlpManager)
            )
        }
        // Waiting for the contact's alias means the screen has loaded the contact before any test
        // clicks.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Alex")).fetchSemanticsNodes().isNotEmpty() }
    }

    /** The newest location message stored in the conversation, once it satisfies [done]. */
    private fun awaitLocation(done: (LocationMessage) -> Boolean): LocationMessage = awaitOnMain {
        // The block returns null until the newest parsed location message passes [done]; messages
        // that are not location messages are skipped by mapNotNull.
        runBlocking { repository.getMessagesForContact(friendKey).first() }
            .mapNotNull { LocationMessage.fromMessageString(it.content) }.lastOrNull()?.takeIf(done)
    }

    /**
     * A GPS fix at the given latitude with a fixed longitude, stamped with both the wall clock and
     * the elapsed-realtime clock at the moment it is built.
     */
    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = 11.57
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun chooseLocation(option: String) {
        // Each choice reopens the sheet through the Location button and then taps the named
        // option.
        compose.onNodeWithContentDescription("Location").performClick()
        compose.onNodeWithText(option).performClick()
    }

    @Test
    fun locationSheetSendsTheCurrentLocationAndALiveLocationUntilStopped() {
        // Permission is granted and a first fix is simulated before the screen exists, so a
        // location is available when "Send current location" is chosen.
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.simulateLocation(fix(48.137))
        showChat()

        chooseLocation("Send current location")
        // A one-off send is the newest non-live location message and carries the simulated
        // latitude to within 1e-9.
        assertEquals(48.137, awaitLocation { !it.isLive }.latitude, 1e-9)

        chooseLocation("15 minutes")
        // The session id from the first live message ties the later update and stop messages to
        // the same sharing session.
        val sessionId = awaitLocation { it.isLive }.sessionId
        // Live updates come at least five seconds apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        locations.simulateLocation(fix(48.140))
        // The second fix at 48.140 must arrive as an update in the same session, not as a new
        // share.
        awaitLocation { it.sessionId == sessionId && it.latitude == 48.140 && it.isUpdate }

        chooseLocation("Stop sharing live location")
        awaitLocation { it.sessionId == sessionId && it.isStopped }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun menuResetsTheSecureSessionAndShowsTheContactsKeyAsQrCode() {
        showChat()
        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("Reset secure session").performClick()
        // The second "Reset" tap confirms the action in the dialog that opened.
        compose.onNodeWithText("Reset").performClick()
        // Sessions are stored under the contact's public key in the "ratchet_sessions"
        // preferences, so the wait ends once the reset has written one.
        val prefs = context.getSharedPreferences("ratchet_sessions", Context.MODE_PRIVATE)
        compose.waitUntil(5000) { prefs.contains(friendKey) }
        val session = RatchetSession.fromJSON(JSONObject(prefs.getString(friendKey, null)!!))
        assertTrue(session.isInitiator && session.sendingChainKey.isNotEmpty())
        // After the reset, the session's remote ratchet key is byte for byte the encoded form of
        // Alex's imported public key.
        assertTrue(me.importPublicKey(friendKey).encoded.contentEquals(session.theirRatchetPublicKey))

        compose.onNodeWithContentDescription("More options").performClick()
        compose.onNodeWithText("View QR code").performClick()
        // The QR dialog must exist on the compose side before the latest Robolectric dialog is
        // taken for drawing.
        compose.onNodeWithContentDescription("View QR code").assertExists()
        // What the dialog's window shows, drawn into a bitmap.
        val window = ShadowDialog.getLatestDialog().window!!.decorView
        val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        // readQrCode decodes the drawn bitmap; the QR code must hold Alex's exported key exactly.
        assertEquals(friendKey, readQrCode(image))
    }

    @Test
    fun aiSheetSuggestsAToneForTheLastMessageAndImproveStillRewritesAfterIt() {
        // The single stored incoming message is the last message the tone suggestion is made for.
        showChat("Are you free for dinner tonight?")
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds for the on-device model. If it never becomes
        // available, the test carries on and relies on the waits below.
        while (!nlpManager.isOnDeviceModelAvailable.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
        compose.onNode(hasSetTextAction()).performTextInput("hello, please assist me")

        compose.onNodeWithText("More").performClick()
        // The "More" sheet must show the suggested tone for Alex's last message.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Suggested: Flirty")).fetchSemanticsNodes().isNotEmpty() }
        // Back dismisses the sheet, and the wait confirms the suggestion has left the tree before
        // Improve is tried.
        Espresso.pressBack()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Suggested: Flirty")).fetchSemanticsNodes().isEmpty() }

        compose.onNodeWithText("Improve").performClick()
        // Improve must still rewrite the draft after the sheet was closed; the rewrite is found as
        // a substring of the text field's content.
        compose.waitUntil(5000) { compose.onAllNodes(hasSetTextAction() and hasText("please help me", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
