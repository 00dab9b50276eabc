/*
 * Checks that a scheduled-call invite sent from one CallPhone to another reaches the receiver's
 * ScheduledCallManager through the relay. It also checks that the invite adds nothing to the chat
 * history with the sender. Finally, ScheduledCallScreen over the receiver's manager must list the
 * invite under the sender's contact name and offer an Accept button.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.ui.viewmodel.ScheduledCallViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The scheduled calls screen over the phone's own repository and scheduled-call manager. */
@RunWith(RobolectricTestRunner::class)
class ScheduledCallScreenTest {

    /**
     * Order 0 makes the activity rule run before the compose rule (order 1) launches its host
     * activity.
     */
    @get:Rule(order = 0)
    val activityDeclared = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun inviteFromAContactIsListedUnderItsName() = runBlocking {
        RelayStandIn.ensure()
        val ana = CallPhone(context, "Ana")
        val bob = CallPhone(context, "Bob")
        bob.repository.addContact(ana.key, "Ana")

        // The invite is set one hour ahead (3,600,000 ms), so it is still upcoming while the
        // screen is shown.
        val invite = ana.scheduledCalls.createScheduledCall(bob.key, System.currentTimeMillis() + 3_600_000, myPublicKey = ana.key)
        compose.waitUntil(10_000) {
            // Each poll fetches Bob's relay messages once. waitUntil keeps retrying for up to 10
            // seconds until the invite's id shows up in Bob's scheduled calls.
            runBlocking { bob.vpsClient.fetchMessages() }
            bob.scheduledCalls.scheduledCalls.value.any { it.id == invite.id }
        }

        // The invite is no chat message; the list names Ana and asks Bob for an answer.
        assertTrue(bob.repository.getMessagesForContact(ana.key).first().isEmpty())
        // The view model is created only after the invite is in Bob's manager, and it reads Bob's
        // keys through bob.crypto.
        compose.setContent { ScheduledCallScreen(onBack = {}, viewModel = ScheduledCallViewModel(bob.scheduledCalls, bob.crypto)) }
        compose.waitUntil(5000) { compose.onAllNodes(hasText("Ana")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Accept").assertExists()
        listOf(ana, bob).forEach { it.stop() }
    }
}
