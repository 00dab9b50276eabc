/*
 * Tests SettingsScreen with a SettingsViewModel built over a real repository, database, mesh and
 * crypto. The first test scrolls to toggles and links by their string resources, clicks them, and
 * checks that the view model state changes and that the matching navigation callback fires. The
 * second test switches on "calls from contacts only" and waits until the choice is saved in shared
 * preferences. It then has a stranger's CallPhone call this phone and checks that the stranger
 * records a decline while this phone stays idle. The preference is confirmed as saved before the
 * call is placed.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SettingsScreen as the settings route shows it, with the view model passed in. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {

    /**
     * Order 0 runs the activity rule before the compose rule at order 1 needs its host activity.
     */
    @get:Rule(order = 0)
    val activityDeclared = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Every call creates a fresh key pair and new managers, but they share the AppDatabase
     * singleton for the application context.
     */
    private fun viewModel(): SettingsViewModel {
        val crypto = CryptoManager().apply { generateKeyPair() }
        // The oshi.vps.url property is set only while VPSClient is constructed and is cleared
        // straight after, so nothing built later in the process sees it.
        System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        val vpsClient = VPSClient(crypto)
        System.clearProperty("oshi.vps.url")
        val mesh = CrossPlatformMesh(context)
        val database = AppDatabase.getInstance(context)
        val repository = MessageRepository(
            context, database, crypto, vpsClient, mesh, GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database),
            ScheduledCallManager(context, vpsClient, database)
        )
        // The mesh manager and the repository share the same CrossPlatformMesh, and the view model
        // and the repository share the same database instance.
        return SettingsViewModel(context, crypto, repository, MeshNetworkManager(context, crypto, mesh), ScreenshotProtectionManager(context), database)
    }

    @Test
    fun sectionsToggleSettingsAndNavigate() {
        val viewModel = viewModel()
        // Holds a tag written by the most recent navigation callback, so each click can be checked
        // against the route it opened.
        var opened = ""
        compose.setContent {
            SettingsScreen(
                onBack = {}, onQrCode = {}, onWebSession = {}, onBlockedContacts = { opened = "blocked" }, onGroups = {},
                onKeyBackup = { opened = "keyBackup" }, onScheduledCalls = {}, onScheduledMessages = {}, onPeers = {},
                onBotPortal = {}, onProfileLinks = {}, onProfileEdit = {}, onReset = {}, viewModel = viewModel
            )
        }

        // Settings are found by their resource text. The scrollable container is scrolled to the
        // label first, because the entry may be below the visible part of the screen.
        fun click(text: Int) {
            val label = context.getString(text)
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
            compose.onNodeWithText(label).performClick()
        }

        click(R.string.settings_read_receipts)
        // takeIf { !it } is non-null only once readReceipts reads false, so this waits until the
        // click has switched the setting off.
        awaitOnMain { viewModel.readReceipts.value.takeIf { !it } }

        click(R.string.settings_blocked_contacts)
        // The navigation callbacks run synchronously during the click, so opened can be checked
        // immediately without waiting.
        assertEquals("blocked", opened)
        click(R.string.settings_backup_keys)
        assertEquals("keyBackup", opened)
    }

    @Test
    fun callsFromContactsOnlyRefuseAStrangersCall() {
        val viewModel = viewModel()
        compose.setContent {
            SettingsScreen(
                onBack = {}, onQrCode = {}, onWebSession = {}, onBlockedContacts = {}, onGroups = {}, onKeyBackup = {},
                onScheduledCalls = {}, onScheduledMessages = {}, onPeers = {}, onBotPortal = {}, onProfileLinks = {},
                onProfileEdit = {}, onReset = {}, viewModel = viewModel
            )
        }
        val label = context.getString(R.string.settings_contacts_only_calls)
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(label))
        compose.onNodeWithText(label).performClick()
        // The toggle's effect is read straight from the "oshi_settings" preferences under the key
        // "callsFromContactsOnly".
        val settings = context.getSharedPreferences("oshi_settings", Context.MODE_PRIVATE)
        // Waits until the saved value is true, so the setting is in place before any call arrives.
        awaitOnMain { settings.getBoolean("callsFromContactsOnly", false).takeIf { it } }

        // The relay is made ready only here, after the setting is saved, just before the two
        // phones are created.
        RelayStandIn.ensure()
        val me = CallPhone(context, "Me")
        val stranger = CallPhone(context, "Stranger")
        // Me never adds the stranger as a contact, so this call comes from outside the contact
        // list.
        runBlocking { stranger.calls.startCall(me.key, "Me", false) }

        // The stranger hears a decline; this phone never rang.
        awaitOnMain(15_000) { true.takeIf { stranger.calls.currentCall.value == null } }
        // The stranger's call history with Me must hold exactly one entry, and that entry must be
        // DECLINED.
        assertEquals(listOf("DECLINED"), stranger.callHistory(me.key))
        // IDLE on Me's side shows that the incoming call never put this phone into another state.
        assertEquals(CallState.IDLE, me.calls.callState.value)
        listOf(me, stranger).forEach { it.stop() }
    }
}
