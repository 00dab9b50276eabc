/*
 * Checks navigation in Ana's started app: dismissing the backup prompt, switching bottom-bar tabs,
 * following a chat route, and Reset app. The standIns rule stores Ana and a contact named Dana
 * before the compose rule launches MainActivity, and waitFor polls the semantics tree while idling
 * the paused main looper. The reset test then uses plain VPSClient instances, outside the app, to
 * send to Ana's old key and to look at what the relay still holds.
 */
package com.jalvodor.messenger.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.MlKitStart
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app as the activity joins it, for a user who has an identity (onboarding itself is
 * OnboardingScreenTest's): the backup prompt, the bottom bar's tabs, a notification's chat route
 * opening the contact's chat, and Reset app leaving nothing fetched for the deleted identity.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    @get:Rule(order = 0)
    val standIns = object : ExternalResource() {
        // before() runs only when the rule is applied, after the constructor has set ana and
        // friendKey, so their declaration further down does not leave them unset here.
        override fun before() {
            RelayStandIn.ensure()
            MlKitStart.run()
            MainViewModelJoin.storeIdentity(context, ana, "Ana")
            runBlocking {
                AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = friendKey, alias = "Dana"))
            }
        }
    }

    /**
     * Order 1 starts MainActivity after the identity and contact exist.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val ana = CryptoManager().apply { generateKeyPair() }
    private val friendKey = CryptoManager().apply { generateKeyPair() }.exportPublicKey()

    private fun text(id: Int) = compose.activity.getString(id)

    /** Waits for [shown], letting the main looper's clock run (the launch screen waits on it). */
    private fun waitFor(shown: String, present: Boolean = true) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        compose.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty() == present
    }

    /**
     * Matches the label together with a click action, so the tab itself is tapped and not a title
     * with the same text.
     */
    private fun tab(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction()).performClick()

    @Test
    fun backupPromptBottomBarAndAChatFromANotification() {
        // An identity is asked to back up its keys until it dismisses the prompt; "Later" does.
        waitFor(text(R.string.backup_prompt_later))
        compose.onNodeWithText(text(R.string.backup_prompt_later)).performClick()

        tab(R.string.bottom_nav_peers)
        waitFor(text(R.string.peers_title))
        tab(R.string.bottom_nav_bots)
        waitFor(text(R.string.account_bot_portal_title))

        // A tapped message notification leaves the sender's chat as the pending route.
        compose.activity.pendingNavRoute = "chat/${encodeKeyForNav(friendKey)}"
        waitFor("Dana")
        // The chats tab label must disappear, so the chat screen has taken the place of the tabbed
        // view.
        waitFor(text(R.string.bottom_nav_chats), present = false)
    }

    @Test
    fun afterResetNothingIsFetchedOrStoredForTheOldIdentity() {
        waitFor(text(R.string.backup_prompt_later))
        compose.onNodeWithText(text(R.string.backup_prompt_later)).performClick()
        tab(R.string.bottom_nav_settings)
        waitFor("Ana")
        // Reset sits down the settings list, so the scrollable node is scrolled to it first.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text(R.string.settings_reset)))
        compose.onNode(hasText(text(R.string.settings_reset)) and hasClickAction()).performClick()
        // Confirms in the dialog; the app must then be back at onboarding.
        compose.onNodeWithText(text(R.string.settings_reset_action)).performClick()
        waitFor(text(R.string.onboarding_next))

        val bob = CryptoManager().apply { generateKeyPair() }
        // Bob sends to Ana's old key straight through the relay, outside the app.
        runBlocking { VPSClient(bob).sendMessage(ana.exportPublicKey(), "after reset?") }
        // Two relay poll intervals (3 s each) later, Bob's message is still at the relay and not stored.
        val twoPollsLater = System.currentTimeMillis() + 7_000
        // Polls the wall clock only, idling the looper meanwhile so the app's timers run.
        compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); System.currentTimeMillis() > twoPollsLater }
        // Fetching as Ana finds exactly one message, from Bob.
        assertEquals(listOf(bob.exportPublicKey()), runBlocking { VPSClient(ana).fetchMessages() }.map { it.senderPublicKey })
        // And no row for it was stored locally.
        assertTrue(runBlocking { AppDatabase.getInstance(context).messageDao().getMessagesForContact(bob.exportPublicKey()).first() }.isEmpty())
    }
}
