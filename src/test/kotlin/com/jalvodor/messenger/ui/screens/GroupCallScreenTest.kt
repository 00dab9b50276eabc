/*
 * Drives GroupCallScreen through GroupCallViewModel and GroupCallManager under Robolectric,
 * checking the call's status and participant texts as the screen shows them. The first test uses
 * one identity with an in-memory Room database, starts the call by composing the screen and ends
 * it with the screen's button. The second uses two CallPhone instances, so the call Ana starts
 * reaches Bob and his join comes back to her. Both tests poll through awaitWithMainLooper, because
 * the managers' state only changes once work queued on the main looper has run.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.service.GroupCallStatus
import com.jalvodor.messenger.service.GroupManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The group call screen starts the group's call, shows it ringing, and leaves it; a member's
 * phone rings for it and joins from the screen.
 */
@RunWith(RobolectricTestRunner::class)
class GroupCallScreenTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Not annotated as a rule itself: it runs only as the inner rule of the chain below, after the
     * host activity is registered; annotating it too would apply it twice.
     */
    val compose = createComposeRule()

    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val host = ComponentName(context, ComponentActivity::class.java)
                shadowOf(context.packageManager).addActivityIfNotPresent(host)
                // Besides the activity entry, the host gets a MAIN/LAUNCHER intent filter, so a
                // launcher query resolves to it as well.
                shadowOf(context.packageManager).addIntentFilterForActivity(host,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                // The wrapped statement, which is the compose rule around the test, runs only
                // after the host is registered.
                base.evaluate()
            }
        }
    }.around(compose)

    /** The view model's coroutines resume on the main looper, which this test thread runs. */
    private fun awaitWithMainLooper(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // The looper is drained inside the condition, on every poll, so queued work runs between
        // checks; the wait fails after 15 000 ms if the condition never holds.
        ShadowLooper.idleMainLooper()
        condition()
    }

    @Test
    fun screenStartsTheGroupCallAndLeavesIt() {
        RelayStandIn.ensure()
        val me = CryptoManager().apply { generateKeyPair() }
        val friend = CryptoManager().apply { generateKeyPair() }
        // In-memory, so the group inserted below exists only for this test's database.
        val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val group = Group(id = "g1", name = "Hikers", creatorPublicKey = me.getPublicKeyString(),
            memberPublicKeys = listOf(me.getPublicKeyString(), friend.getPublicKeyString()))
        // Inserted before the screen is composed, so the groupId passed through SavedStateHandle
        // names a stored group.
        runBlocking { database.groupDao().insertGroup(group) }
        val groupCalls = GroupCallManager(context, VPSClient(me), database.groupDao(), me)
        val viewModel = GroupCallViewModel(groupCalls, database.groupDao(), me, SavedStateHandle(mapOf("groupId" to "g1")))
        var left = false

        compose.setContent { GroupCallScreen(groupId = "g1", onBack = { left = true }, viewModel = viewModel) }
        // The state is null until composing the screen has started the call; only then are the
        // texts below checked.
        awaitWithMainLooper { groupCalls.groupCallState.value != null }
        compose.onNodeWithText("Hikers").assertExists()
        compose.onNodeWithText("Ringing…").assertExists()
        // Two member keys in the group, with only the caller in the call, give "1 of 2".
        compose.onNodeWithText("1 of 2 in the call").assertExists()

        // Ending the call for everyone calls onBack, which sets left; the wait fails if the screen
        // never goes back.
        compose.onNodeWithText("End for all").performClick()
        awaitWithMainLooper { left }
    }

    @Test
    fun groupMadeInTheGroupsTabRingsAMemberWhoJoins() {
        RelayStandIn.ensure()
        val ana = CallPhone(context, "Ana")
        val bob = CallPhone(context, "Bob")
        // Ana makes the group in the Groups tab; Bob joins it from Discover.
        val group = ana.groups.createGroup(name = "Hikers", memberPublicKeys = listOf(bob.key))
        bob.groups.joinDiscoveredGroup(GroupManager.DiscoveredGroup(group.id, group.name, ana.key, 2, null, 0))
        // runBlocking is needed because the DAO lookup runs inside the plain, non-suspending wait
        // condition; the call starts only once both databases hold the group.
        awaitWithMainLooper {
            runBlocking { listOf(ana, bob).all { it.database.groupDao().getGroupById(group.id) != null } }
        }

        // Ana's group call screen starts the call; Bob's phone rings and he joins on his screen.
        GroupCallViewModel(ana.groupCalls, ana.database.groupDao(), ana.crypto, SavedStateHandle(mapOf("groupId" to group.id)))
        // Ana's view model is built without any composed screen, and that alone starts the call;
        // Bob's status becomes RINGING when it reaches him.
        awaitWithMainLooper { bob.groupCalls.groupCallState.value?.status == GroupCallStatus.RINGING }
        val bobsScreen = GroupCallViewModel(bob.groupCalls, bob.database.groupDao(), bob.crypto, SavedStateHandle(mapOf("groupId" to group.id)))
        compose.setContent { GroupCallScreen(groupId = group.id, onBack = {}, viewModel = bobsScreen) }
        compose.onNodeWithText("Join").performClick()

        // Ana's joined set holds only Bob's key, so she isn't counted in it herself, while Bob's
        // screen counts both of them as "2 of 2".
        awaitWithMainLooper { ana.groupCalls.groupCallState.value?.joinedParticipants == setOf(bob.key) }
        compose.onNodeWithText("2 of 2 in the call").assertExists()
        // The initiator Bob sees is Ana's key, so the call he joined is hers.
        assertEquals(ana.key, bob.groupCalls.groupCallState.value!!.initiatorKey)
        listOf(ana, bob).forEach { it.stop() }
    }
}
