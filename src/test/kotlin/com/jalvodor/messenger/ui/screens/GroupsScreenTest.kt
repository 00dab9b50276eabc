package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
import com.jalvodor.messenger.ui.viewmodel.GroupsViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun groupCreatedInTheDialogIsListedAndOpens() {
        RelayStandIn.ensure()
        val crypto = CryptoManager().apply { generateKeyPair() }
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val vpsClient = VPSClient(crypto)
        val groupManager = GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh)
        val viewModel = GroupsViewModel(
            groupManager, crypto,
            MessageRepository(
                context, AppDatabase.getInstance(context), crypto, vpsClient, mesh, groupManager,
                TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, AppDatabase.getInstance(context)),
                ScheduledCallManager(context, vpsClient, AppDatabase.getInstance(context))
            )
        )
        var opened: String? = null
        compose.setContent { GroupsScreen({ opened = it }, {}, {}, {}, viewModel = viewModel) }

        compose.onNodeWithContentDescription(context.getString(R.string.groups_create)).performClick()
        compose.onNodeWithText(context.getString(R.string.groups_group_name)).performTextInput("Hiking Club")
        compose.onNode(hasText("Public") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(context.getString(R.string.groups_create_button)).performClick()

        compose.waitUntil(5000) { groupManager.groups.value.isNotEmpty() }
        compose.onNodeWithText(context.getString(R.string.groups_member_count, 1)).assertExists()
        compose.onNodeWithText("Hiking Club").performClick()
        assertEquals(groupManager.groups.value.single().id, opened)
        groupManager.cleanup()
    }
}
