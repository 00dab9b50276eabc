/*
 * Exercises GroupsScreen through GroupsViewModel in two ways. One creates a group from the
 * screen's dialog and then opens it from the list. The other renames a group from the info sheet's
 * edit tile and checks that the new name reached another member. The first test wires one
 * GroupManager, mesh and MessageRepository by hand; the second uses two GroupDevice instances and
 * relayUntil to wait until Bob's side has caught up. The order-0 host rule runs before the order-1
 * compose rule.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.service.relayUntil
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
        // hasAnyAncestor(isDialog()) limits the match to the create dialog's "Public" option,
        // whatever the screen behind it shows.
        compose.onNode(hasText("Public") and hasAnyAncestor(isDialog())).performClick()
        compose.onNodeWithText(context.getString(R.string.groups_create_button)).performClick()

        // Creation finishes asynchronously, so the list is checked only after the manager's groups
        // state is non-empty, within 5000 ms.
        compose.waitUntil(5000) { groupManager.groups.value.isNotEmpty() }
        // With no members entered in the dialog, the list shows the member-count string formatted
        // with 1.
        compose.onNodeWithText(context.getString(R.string.groups_member_count, 1)).assertExists()
        compose.onNodeWithText("Hiking Club").performClick()
        // The click hands the group's id to the first callback, which stores it in opened;
        // single() also proves exactly one group exists.
        assertEquals(groupManager.groups.value.single().id, opened)
        groupManager.cleanup()
    }

    @Test
    fun adminsEditTileRenamesTheGroupForItsMembers() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        val group = ana.groups.createGroup(name = "Hiking Club", memberPublicKeys = listOf(bob.key))
        // Bob must hold the group before the screen opens, so the rename checked later changes a
        // group he already has.
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        // Composed for Ana, who created the group and is treated as its admin by the test's name.
        compose.setContent { GroupsScreen({}, {}, {}, {}, viewModel = GroupsViewModel(ana.groups, ana.crypto, ana.repository)) }

        compose.onNodeWithContentDescription(context.getString(R.string.groups_info)).performClick()
        // The tile sits below the half-open sheet's fold; its click action is what a tap does.
        compose.onNodeWithContentDescription(context.getString(R.string.groups_edit)).performSemanticsAction(SemanticsActions.OnClick)
        // The dialog's only editable field is found by its set-text action, and replacement swaps
        // "Hiking Club" for the new name rather than appending to it.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextReplacement("Trail Club")
        compose.onNodeWithText(context.getString(R.string.groups_save)).performClick()

        // Bob's copy is checked first, through relayUntil; then Ana's own copy must carry the new
        // name too.
        relayUntil(bob) { bob.groups.getGroupById(group.id)?.name == "Trail Club" }
        assertEquals("Trail Club", ana.groups.getGroupById(group.id)?.name)
        // Stops both devices once every assertion has passed.
        listOf(ana, bob).forEach { it.stop() }
    }
}
