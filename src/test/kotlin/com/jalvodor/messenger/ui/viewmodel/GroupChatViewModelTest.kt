package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.announceOnLoopback
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupDevice
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.service.relayUntil
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class GroupChatViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sentGroupMessageIsListedAndStored() {
        RelayStandIn.ensure()
        val me = CryptoManager().apply { generateKeyPair() }
        val friend = CryptoManager().apply { generateKeyPair() }.getPublicKeyString()
        val vpsClient = VPSClient(me)
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val groupManager = GroupManager(context, me, vpsClient, crossPlatformMesh = mesh)
        val database = AppDatabase.getInstance(context)
        val group = groupManager.createGroup(name = "Family", memberPublicKeys = listOf(friend))
        val vm = GroupChatViewModel(
            groupManager, me,
            MessageRepository(
                context, database, me, vpsClient, mesh, groupManager,
                TypingIndicatorManager(context, me, vpsClient), MessageActionsManager(context, me, vpsClient), MessageReactionManager(context, me, vpsClient, database),
                ScheduledCallManager(context, vpsClient, database)
            ),
            database.groupDao(), SavedStateHandle(mapOf("groupId" to group.id))
        )

        vm.loadGroup(group.id)
        vm.sendMessage("dinner at eight")
        shadowOf(Looper.getMainLooper()).idle()

        val sent = vm.messages.value.single()
        assertEquals("dinner at eight", sent.content)
        assertTrue(sent.isFromMe)
        // Stored: a manager started later on the same device reads it back.
        val reloaded = GroupManager(context, me, vpsClient, crossPlatformMesh = CrossPlatformMesh(context, tcpPort = 0))
        assertEquals(listOf("dinner at eight"), reloaded.groupMessages.value[group.id]?.map { it.content })
        groupManager.cleanup()
        reloaded.cleanup()
    }

    private fun GroupChatViewModel.shows(text: String, fromMe: Boolean = false) =
        messages.value.any { it.content == text && it.isFromMe == fromMe }

    @Test
    fun groupMessagesReachTheOtherMemberOverTheRelayBothWays() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        val group = ana.groups.createGroup(name = "Family", memberPublicKeys = listOf(bob.key))
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        val anaChat = ana.chat(group.id)
        val bobChat = bob.chat(group.id)

        anaChat.sendMessage("dinner at eight")
        relayUntil(bob) { bobChat.shows("dinner at eight") }
        bobChat.sendMessage("I'll bring cake")
        relayUntil(ana) { anaChat.shows("I'll bring cake") }
        listOf(ana, bob).forEach { it.stop() }
    }

    @Test
    fun groupMessagesReachTheOtherMemberOverTheMeshBothWays() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        ana.mesh.start(ana.key, ana.name)
        bob.mesh.start(bob.key, bob.name)
        announceOnLoopback(context, ana.name)
        awaitOnMainLooper { ana.mesh.isPeerReachable(bob.key) && bob.mesh.isPeerReachable(ana.key) }
        val group = ana.groups.createGroup(name = "Family", memberPublicKeys = listOf(bob.key))
        relayUntil(bob) { bob.groups.getGroupById(group.id) != null }
        val anaChat = ana.chat(group.id)
        val bobChat = bob.chat(group.id)

        // Neither polls the relay from here on: what arrives, arrives over the mesh.
        anaChat.sendMessage("dinner at eight")
        awaitOnMainLooper { bobChat.shows("dinner at eight") }
        bobChat.sendMessage("I'll bring cake")
        awaitOnMainLooper { anaChat.shows("I'll bring cake") }
        listOf(ana, bob).forEach { it.stop() }
    }

    @Test
    fun messagesOfTwoMembersThatArriveInOnePollAreAllKept() {
        val (ana, bob, carol) = listOf("Ana", "Bob", "Carol").map { GroupDevice(context, it) }
        val group = ana.groups.createGroup(name = "Trail Crew", memberPublicKeys = listOf(bob.key, carol.key))
        relayUntil(bob, carol) { listOf(bob, carol).all { it.groups.getGroupById(group.id) != null } }
        val sent = (1..6).flatMap { listOf("Bob $it", "Carol $it") }
        val bobChat = bob.chat(group.id)
        val carolChat = carol.chat(group.id)
        (1..6).forEach { bobChat.sendMessage("Bob $it"); carolChat.sendMessage("Carol $it") }

        // A message is queued for Ana before its push to her is recorded: with all 12 pushes at
        // the relay, her first poll fetches all 12 messages.
        var pushes = 0
        relayUntil {
            pushes += JSONArray(URL(System.getProperty("oshi.vps.url") + "/api/push/" + ana.vps.publicKeyToBase64url(ana.key)).readText()).length()
            pushes == sent.size
        }
        val anaChat = ana.chat(group.id)
        relayUntil(ana) { anaChat.messages.value.size >= sent.size }
        assertEquals(sent.sorted(), anaChat.messages.value.map { it.content }.sorted())
        listOf(ana, bob, carol).forEach { it.stop() }
    }
}
