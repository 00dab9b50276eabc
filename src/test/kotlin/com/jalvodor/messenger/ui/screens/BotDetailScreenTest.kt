/*
 * Creates a bot with one command trigger through a GroupDevice's bot manager, renders
 * BotDetailScreen for it, and checks that its fields show. The description, type, "Send messages"
 * label and trigger line must show, while the bot's token appears in no node. The bot is deleted
 * and the device stopped at the end.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.BotType
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BotDetailScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun detailShowsTheBotsFieldsButNotItsToken() {
        val ana = GroupDevice(context, "Ana")
        val bot = runBlocking {
            ana.bots.createBot("Weather", "weather", "Forecasts on request", BotType.AUTOMATION, ana.key).also {
                ana.bots.addTrigger(it.id, BotTrigger(botId = it.id, type = "command", condition = "/weather", responseTemplate = "Sunny"))
            }
        }
        compose.setContent { BotDetailScreen(bot.id, {}, viewModel = BotPortalViewModel(ana.bots, ana.crypto, ana.groups)) }

        // The "@weather" username shows only once the detail has loaded asynchronously, so waiting
        // on it covers the checks that follow.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("@weather")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Forecasts on request").assertExists()
        compose.onNodeWithText("Automation").assertExists()
        compose.onNodeWithText("Send messages").assertExists()
        // The trigger row may sit below the visible area, so the scrollable container scrolls
        // until the "type: condition" line is composed.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("command: /weather"))
        // substring = true also catches the token inside longer text; no node may contain it.
        compose.onAllNodes(hasText(bot.token, substring = true)).assertCountEquals(0)
        runBlocking { ana.bots.deleteBot(bot) }
        ana.stop()
    }
}
