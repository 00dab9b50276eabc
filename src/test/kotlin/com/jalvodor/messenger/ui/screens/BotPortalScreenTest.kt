/*
 * Two GroupDevices share a public group, and Ana creates two bots through BotPortalScreen's dialog
 * that Bob's group messages must trigger. A loopback HttpServer on a free port stands in for the
 * webhook receiver and queues every request body. The automation bot must answer "ping" with
 * "pong" in the group. create drives the dialog step by step, then waits on the view model for the
 * created bot and its group assignment before registering it with the server.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.service.relayUntil
import com.jalvodor.messenger.ui.awaitOnMain
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotPortalScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    /** Creates a bot of [type] in the portal's dialog with one keyword trigger, posting in the one channel. */
    private fun create(portal: BotPortalViewModel, type: String, name: String, webhook: String, pattern: String, response: String): OSHIBot {
        // Each step's fields exist only after the previous "Next", so the order of these calls
        // matters.
        compose.onNodeWithContentDescription("Create bot").performClick()
        compose.onNodeWithText(type, substring = true).performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Name").performTextInput(name)
        compose.onNodeWithText("Username").performTextInput(name)
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Webhook URL").performTextInput(webhook)
        compose.onNodeWithText("Pattern").performScrollTo().performTextInput(pattern)
        compose.onNodeWithText("Response").performScrollTo().performTextInput(response)
        compose.onNodeWithText("Add trigger").performScrollTo().performClick()
        compose.onNodeWithText("Next").performClick()
        // onNode requires a single toggleable node, the one group offered for posting.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasText("Create bot") and hasClickAction()).performClick()
        // Drains the main looper until createBotState holds the new bot.
        val bot = awaitOnMain { portal.createBotState.value.createdBot }
        compose.onNodeWithText("Done").performClick()
        portal.loadBotDetail(bot.id)
        // Waits for the reloaded detail to show a group assignment, so registration happens only
        // after the assignment is stored.
        awaitOnMain { portal.botDetailState.value.bot?.takeIf { it.id == bot.id && it.assignedGroups.isNotEmpty() } }
        portal.registerBotWithServer(bot.id)
        return bot
    }

    @Test
    fun triggersAddedInTheCreateDialogCallTheWebhookAndAnswer() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        val group = ana.groups.createGroup(name = "Ops", memberPublicKeys = listOf(bob.key), isPublic = true)
        // Waits until Bob's device holds the group before any bot is created or message sent.
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        // The webhook's receiver, as the bot owner's server: it keeps what is posted to it.
        val posted = LinkedBlockingQueue<String>()
        // Port 0 lets the system pick a free port, which is read back from hook.address for the
        // URL.
        val hook = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Every body is queued, then answered with 204 and no response body (-1).
            createContext("/") { posted.add(it.requestBody.readBytes().decodeToString()); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        val portal = BotPortalViewModel(ana.bots, ana.crypto, ana.groups)
        compose.setContent { BotPortalScreen({}, {}, {}, viewModel = portal) }
        // The webhook bot points at the local server with a "-" response, while the automation bot
        // has no URL and answers "pong".
        val bots = listOf(
            create(portal, "Webhook", "deployer", "http://127.0.0.1:${hook.address.port}/hook", "deploy", "-"),
            create(portal, "Automation", "pinger", "", "ping", "pong"),
        )
        val chat = bob.chat(group.id)
        try {
            chat.sendMessage("deploy now")
            chat.sendMessage("ping")
            // Relays for both devices until the automation reply reaches Bob's chat.
            relayUntil(ana, bob) { chat.messages.value.any { it.content == "pong" } }
            // poll waits up to 20 s and the !! fails the test if nothing was posted; the body is
            // JSON with the triggering text under "message".
            assertEquals("deploy now", JSONObject(posted.poll(20, TimeUnit.SECONDS)!!).getString("message"))
        } finally {
            // Runs even when an assertion fails, stopping the server, deleting both bots and
            // stopping both devices.
            hook.stop(0)
            runBlocking { bots.forEach { ana.bots.deleteBot(it) } }
            listOf(ana, bob).forEach { it.stop() }
        }
    }
}
