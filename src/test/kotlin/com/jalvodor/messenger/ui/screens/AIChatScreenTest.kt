/*
 * Builds an AIChatViewModel on a real LocalLLMManager and NLPManager, creates two chats, returns
 * to the chat list and renders AIChatScreen under the host activity rule. Opening the sidebar and
 * swiping the first "New Chat" entry left must leave exactly one chat in the view model.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.ui.viewmodel.AIChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Rule order applies the ComposeHostActivity rule before the compose rule at order 1.
     */
    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun swipingAChatInTheSidebarDeletesIt() {
        MlKitStart.run()
        val llm = LocalLLMManager(context)
        val viewModel = AIChatViewModel(context, NLPManager(context, llm), llm)
        viewModel.createNewChat()
        viewModel.createNewChat()
        viewModel.goBackToChatList()
        compose.setContent { AIChatScreen(onBack = {}, viewModel = viewModel) }

        compose.onNodeWithContentDescription("Chats").performClick()
        // Both chats carry the same "New Chat" title, so index 0 picks one; only the count left
        // afterwards is checked.
        compose.onAllNodesWithText("New Chat")[0].performTouchInput { swipeLeft() }
        compose.waitForIdle()

        assertEquals(1, viewModel.chats.value.size)
    }
}
