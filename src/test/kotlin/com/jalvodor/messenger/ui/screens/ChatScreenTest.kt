package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.encryption.DoubleRatchet
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.AudioPlayerManager
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MediaCompressionManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.ProfileLinksManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The chat screen over the real view model and database, the relay pointed at a closed port. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun storedMessageIsShownAndATypedOneIsAdded() {
        MlKitStart.run()
        val me = CryptoManager().apply { generateKeyPair() }
        val previous = System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        val vpsClient = VPSClient(me)
        previous?.let { System.setProperty("oshi.vps.url", it) } ?: System.clearProperty("oshi.vps.url")
        val mesh = CrossPlatformMesh(context)
        val reactions = MessageReactionManager(context, me, vpsClient, AppDatabase.getInstance(context))
        val actions = MessageActionsManager(context, me, vpsClient)
        val typing = TypingIndicatorManager(context, me, vpsClient)
        val repository = MessageRepository(
            context, AppDatabase.getInstance(context), me, vpsClient, mesh, GroupManager(context, me, vpsClient, crossPlatformMesh = mesh),
            typing, actions, reactions, ScheduledCallManager(context, vpsClient, AppDatabase.getInstance(context))
        )
        val viewModel = ChatViewModel(
            repository, AudioRecorderManager(context), AudioPlayerManager(context), reactions,
            MediaCompressionManager(context), actions, ProfileLinksManager(context), typing,
            LocationSharingManager(context), DoubleRatchet(me)
        )
        val friendKey = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()
        runBlocking {
            repository.addContact(friendKey, "Alex")
            repository.sendTextMessage(friendKey, "see you at the station")
        }

        compose.setContent {
            ChatScreen(
                contactPublicKey = friendKey, onBack = {}, onVideoCall = {}, onOpenMap = {},
                onSharedMapCreated = { _, _, _, _, _, _, _ -> }, onAIChat = {},
                viewModel = viewModel, nlpViewModel = NLPViewModel(NLPManager(context, LocalLLMManager(context)))
            )
        }
        compose.waitUntil(5000) { compose.onAllNodes(hasText("see you at the station")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alex").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("on my way")
        compose.onNodeWithContentDescription("Send").performClick()
        compose.waitUntil(5000) { compose.onAllNodes(hasText("on my way")).fetchSemanticsNodes().size == 1 &&
            compose.onAllNodes(hasText("on my way") and hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
    }
}
