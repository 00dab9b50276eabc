/*
 * Composes GroupChatScreen over a GroupChatViewModel wired to a real GroupManager, a
 * MessageRepository and the app's AppDatabase, then types and sends a message and taps the call
 * button. The order-0 host rule registers the compose host before the order-1 compose rule starts.
 * The sent text is checked both on screen and in GroupManager's groupMessages state, and a counter
 * records how often the call callback runs.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun typedMessageIsSentAndShownAndTheGroupCallOpens() {
        RelayStandIn.ensure()
        val crypto = CryptoManager().apply { generateKeyPair() }
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val vpsClient = VPSClient(crypto)
        val groupManager = GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh)
        // The app's own database from getInstance; the repository and the view model's group DAO
        // both read and write it.
        val database = AppDatabase.getInstance(context)
        // A public group with no other member keys, created before the view model so its id can go
        // into the SavedStateHandle.
        val group = groupManager.createGroup(name = "Climbers", memberPublicKeys = emptyList(), isPublic = true)
        val viewModel = GroupChatViewModel(
            groupManager, crypto,
            MessageRepository(
                context, database, crypto, vpsClient, mesh, groupManager,
                TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database),
                ScheduledCallManager(context, vpsClient, database)
            ),
            database.groupDao(), SavedStateHandle(mapOf("groupId" to group.id))
        )
        var groupCalls = 0
        // Only the fourth callback, which increments groupCalls, is tracked; the other callbacks
        // do nothing.
        compose.setContent { GroupChatScreen(group.id, {}, {}, { groupCalls++ }, {}, {}, {}, viewModel = viewModel) }

        compose.onNodeWithText(context.getString(R.string.group_chat_message_hint)).performTextInput("see you at the wall")
        compose.onNodeWithContentDescription(context.getString(R.string.accessibility_send_button)).performClick()

        compose.onNodeWithText("see you at the wall").assertExists()
        // single() fails unless exactly one message is stored for the group, so this also shows
        // the send wasn't stored twice.
        assertEquals("see you at the wall", groupManager.groupMessages.value[group.id]?.single()?.content)
        compose.onNodeWithContentDescription(context.getString(R.string.group_chat_call)).performClick()
        // One tap on the call button must run the callback exactly once.
        assertEquals(1, groupCalls)
        // Releases what this test's GroupManager started.
        groupManager.cleanup()
    }
}
