/*
 * Builds two complete messaging sides from real managers, renders one side's ChatScreen under
 * Compose, and checks that actions on the other side show up there. Each Side ties a CryptoManager
 * identity to a VPSClient, a ProfileLinksManager and a MessageRepository, and puts a ChatViewModel
 * on top; showChat adds the peer as a contact and then sets the screen. The tests poll with
 * compose.waitUntil and call fetch on the receiving side in every round, so relay messages are
 * pulled in before the UI is checked. The check-in test clears CheckInManager's static instance by
 * reflection, both before it starts and to act out a restart.
 */
package com.jalvodor.messenger.ui.screens

import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.service.ScheduledCallManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.CheckInManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.LinkType
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MapsStandIn
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Ana's and Dana's apps, each joined as Hilt joins it (Dana's with a database of her own), talking
 * through the relay stand-in (stubs/relay); Dana's or Ana's chat screen shows what the other sent.
 */
@RunWith(RobolectricTestRunner::class)
class ChatCheckInAndLinksTest {
    /**
     * A single application context serves both sides, so anything they keep in it is shared
     * between them.
     */
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * The lower order makes this rule wrap the compose rule, so it is set up before it and torn
     * down after it.
     */
    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** One person's app: identity, relay client, repository and the chat view model over them. */
    private inner class Side(val crypto: CryptoManager, database: AppDatabase) {
        // The base64 public key is the id under which the other side adds this side as a contact.
        val key: String = crypto.exportPublicKeyBase64()
        val vps = VPSClient(crypto)
        val links = ProfileLinksManager(context)
        val repository: MessageRepository
        val chat: ChatViewModel

        init {
            // A single mesh instance is handed both to the repository and to its GroupManager.
            val mesh = CrossPlatformMesh(context, 0)
            // The reaction, action and typing managers built here go to both the repository and
            // ChatViewModel, so both work through the same instances.
            val reactions = MessageReactionManager(context, crypto, vps, database)
            val actions = MessageActionsManager(context, crypto, vps)
            val typing = TypingIndicatorManager(context, crypto, vps)
            repository = MessageRepository(
                context, database, crypto, vps, mesh, GroupManager(context, crypto, vps, crossPlatformMesh = mesh),
                typing, actions, reactions, ScheduledCallManager(context, vps, database), profileLinksManager = links
            )
            chat = ChatViewModel(repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions, MediaCompressionManager(context), actions, links, typing, LocationSharingManager(context), DoubleRatchet(crypto))
        }

        // Blocks the calling thread until fetchMessages returns; tests call it inside waitUntil
        // conditions so that every poll pulls new relay messages.
        fun fetch() = runBlocking { vps.fetchMessages() }
    }

    /**
     * Ana's side uses the process-wide database, which SettingsViewModel and the restarted side
     * also get; Dana's in-memory database keeps the two stores apart.
     */
    private fun ana() = Side(CryptoManager().apply { generateKeyPair() }, AppDatabase.getInstance(context))

    private fun dana() = Side(CryptoManager().apply { generateKeyPair() }, Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build())

    /**
     * The contact is added before the content is set, so the screen opens on a known contact;
     * every navigation callback passed to it does nothing.
     */
    private fun showChat(owner: Side, with: Side) {
        MlKitStart.run()
        runBlocking { owner.repository.addContact(with.key, "Contact") }
        compose.setContent {
            ChatScreen(
                contactPublicKey = with.key, onBack = {}, onVideoCall = {}, onOpenMap = {},
                onSharedMapCreated = { _, _, _, _, _, _, _ -> }, onAIChat = {},
                viewModel = owner.chat, nlpViewModel = NLPViewModel(NLPManager(context, LocalLLMManager(context)))
            )
        }
    }

    /**
     * Uses fetchSemanticsNodes rather than an assertion, so a missing node gives false instead of
     * throwing, which waitUntil conditions need.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun shownProfileLinksReachTheContactsChatAndHiddenOnesDont() {
        RelayStandIn.ensure()
        // commit() writes synchronously, so Ana's website link is already stored when the sides
        // below are built.
        context.getSharedPreferences(ProfileLinksManager.OWN_LINKS_PREFS, Context.MODE_PRIVATE).edit()
            .putString("profile_link_website", "ana.example").commit()
        val ana = ana()
        val dana = dana()
        runBlocking { ana.repository.addContact(dana.key, "Dana") }
        // The settings view model runs on Ana's identity, repository and database, so its toggle
        // acts on Ana's side.
        val settings = SettingsViewModel(
            context, ana.crypto, ana.repository, MeshNetworkManager(context, ana.crypto, CrossPlatformMesh(context, 0)),
            ScreenshotProtectionManager(context), AppDatabase.getInstance(context)
        )
        // Dana's screen shows her chat with Ana, where Ana's links should appear.
        showChat(owner = dana, with = ana)

        settings.setShowProfileLinks(true)
        // Waits up to 15 000 ms, fetching Dana's messages on each poll, until the website icon is
        // on screen.
        compose.waitUntil(15_000) { dana.fetch(); shown(LinkType.WEBSITE.icon) }

        settings.setShowProfileLinks(false)
        // Hiding the links must make the icon disappear again on Dana's screen.
        compose.waitUntil(15_000) { dana.fetch(); !shown(LinkType.WEBSITE.icon) }
    }

    @Test
    fun checkInStartedFromTheChatReachesTheContactAndAMissedOneAlertsThemAfterARestart() {
        RelayStandIn.ensure()
        MapsStandIn.ensure()
        // The check-in manager is one per process: one left from an earlier test's app goes.
        val field = { name: String -> CheckInManager::class.java.getDeclaredField(name).apply { isAccessible = true } }
        // A null receiver is passed because the field is static.
        field("instance").set(null, null)
        val ana = ana()
        val dana = dana()
        showChat(owner = ana, with = dana)

        // Opens the attach menu, picks check-in, types "Oak" into the destination field and picks
        // the first "Oak Street" suggestion before starting.
        compose.onNodeWithContentDescription("Attach").performClick()
        compose.onNodeWithText(context.getString(R.string.checkin_title)).performClick()
        compose.onNode(hasSetTextAction() and hasText(context.getString(R.string.checkin_destination))).performTextInput("Oak")
        compose.waitUntil(15_000) { shown("Oak Street") }
        compose.onAllNodes(hasText("Oak Street"))[0].performClick()
        compose.onNodeWithText(context.getString(R.string.checkin_start)).performClick()
        // Only a non-null activeSession shows that the check-in actually started.
        compose.waitUntil(15_000) { CheckInManager.getInstance(context).activeSession.value != null }

        // Ana's app restarts: its process, and the check-in manager in it, end; the app starts again.
        (field("scope").get(CheckInManager.getInstance(context)) as CoroutineScope).cancel()
        // The old scope is cancelled and the instance cleared, so the next getInstance builds a
        // new manager, as after a process restart.
        field("instance").set(null, null)
        // The rebuilt side is not kept; building it starts Ana's app again on the same identity
        // and database.
        Side(ana.crypto, AppDatabase.getInstance(context))
        val checkIns = CheckInManager.getInstance(context)

        // Ana's arrival time passes; the next minute's check of the resumed session warns Dana.
        checkIns.activeSession.value!!.estimatedArrivalTime = System.currentTimeMillis() - 1
        // Moving the main looper's clock on by 61 seconds lets the once-a-minute check run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        compose.waitUntil(15_000) {
            dana.fetch()
            // The alert is detected through the log lines under the "CheckInManager" tag.
            ShadowLog.getLogsForTag("CheckInManager").any { it.msg.contains("Contact hasn't arrived yet") }
        }
        // The alert leaves nothing in Dana's stored chat with Ana.
        assertTrue(runBlocking { dana.repository.getMessagesForContact(ana.key).first() }.isEmpty())
        // Ends the resumed session, which would otherwise stay on the manager.
        checkIns.stopCheckIn()
    }
}
