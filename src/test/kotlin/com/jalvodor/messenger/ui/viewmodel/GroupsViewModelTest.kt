package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GroupsViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /** One device: its identity, mesh, group manager and groups view model, as AppModule joins them. */
    private inner class Node(val name: String) {
        val crypto = CryptoManager().apply { generateKeyPair() }
        val key: String = crypto.getPublicKeyString()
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
    }

    private val nodes = mutableListOf<Node>()

    private fun node(name: String): Node {
        RelayStandIn.ensure()
        return Node(name).also { nodes += it }
    }

    @After
    fun stop() = nodes.forEach { it.mesh.stop(); it.groupManager.cleanup() }

    @Test
    fun createdGroupsAreListedWithMemberCountsAndNarrowedByTypeAndSearch() {
        val me = node("Me")
        val friend = CryptoManager().apply { generateKeyPair() }.getPublicKeyString()
        val vm = me.viewModel

        vm.showCreateGroup()
        vm.updateGroupName("Hiking Club")
        vm.selectGroupType(GroupType.PUBLIC)
        vm.createGroup()
        vm.showCreateGroup()
        vm.updateGroupName("Book Club")
        vm.updateNewMemberKey(friend)
        vm.addMember()
        vm.createGroup()

        awaitOnMainLooper { vm.uiState.value.filteredGroups.size == 2 }
        val counts = vm.uiState.value.filteredGroups.associate { it.group.name to it.group.memberPublicKeys.size }
        assertEquals(mapOf("Hiking Club" to 1, "Book Club" to 2), counts)
        assertEquals(false, vm.uiState.value.showCreateGroup)

        vm.setTypeFilter(GroupType.PUBLIC)
        assertEquals(listOf("Hiking Club"), vm.uiState.value.filteredGroups.map { it.group.name })
        vm.setTypeFilter(null)
        vm.updateSearchQuery("book")
        assertEquals(listOf("Book Club"), vm.uiState.value.filteredGroups.map { it.group.name })
        vm.clearSearch()
        assertEquals(2, vm.uiState.value.filteredGroups.size)
    }

    @Test
    fun publicGroupAnnouncedOverTheMeshIsDiscoveredAndJoined() {
        val alice = node("Alice")
        val bob = node("Bob")
        alice.mesh.start(alice.key, alice.name)
        bob.mesh.start(bob.key, bob.name)
        announceOnLoopback(context, alice.name)
        awaitOnMainLooper { alice.mesh.isPeerReachable(bob.key) && bob.mesh.isPeerReachable(alice.key) }

        val group = alice.groupManager.createGroup(name = "Trail Runners", memberPublicKeys = emptyList(), isPublic = true)

        awaitOnMainLooper { bob.viewModel.discoveredGroups.value.any { it.groupId == group.id } }
        val discovered = bob.viewModel.discoveredGroups.value.single()
        assertEquals("Trail Runners", discovered.groupName)
        assertEquals(alice.key, discovered.adminPublicKey)
        assertEquals(null, discovered.avatar)

        bob.viewModel.joinDiscoveredGroup(discovered)

        awaitOnMainLooper { bob.viewModel.uiState.value.groups.any { it.group.id == group.id } }
        val joined = bob.viewModel.uiState.value.groups.single().group
        assertEquals(setOf(alice.key, bob.key), joined.memberPublicKeys.toSet())
        assertTrue(bob.viewModel.discoveredGroups.value.isEmpty())
    }

    @Test
    fun aJoinAndALeaveReachTheAdminAndTheJoinerGetsTheMembers() {
        val ana = GroupDevice(context, "Ana")
        val bob = GroupDevice(context, "Bob")
        val bobGroups = GroupsViewModel(bob.groups, bob.crypto, bob.repository)
        ana.mesh.start(ana.key, ana.name)
        bob.mesh.start(bob.key, bob.name)
        announceOnLoopback(context, ana.name)
        awaitOnMainLooper { ana.mesh.isPeerReachable(bob.key) && bob.mesh.isPeerReachable(ana.key) }
        val carol = CryptoManager().apply { generateKeyPair() }.getPublicKeyString()
        val group = ana.groups.createGroup(name = "Trail Runners", memberPublicKeys = listOf(carol), isPublic = true)
        fun anasMembers() = ana.groups.getGroupById(group.id)!!.memberPublicKeys

        awaitOnMainLooper { bobGroups.discoveredGroups.value.any { it.groupId == group.id } }
        bobGroups.joinDiscoveredGroup(bobGroups.discoveredGroups.value.single())
        awaitOnMainLooper { bob.key in anasMembers() }
        // The admin sends the joiner the group with its members and admins.
        relayUntil(bob) { bob.groups.getGroupById(group.id)!!.memberPublicKeys.toSet() == setOf(ana.key, carol, bob.key) }

        bobGroups.leaveGroup(group.id)
        // The member list changes before the notice is posted, off the main thread: wait for both.
        relayUntil(ana) {
            bob.key !in anasMembers() && ana.groups.groupMessages.value[group.id]!!.any { it.content.endsWith("left the group") }
        }
        listOf(ana, bob).forEach { it.stop() }
    }

    @Test
    fun adminOnlyGroupIsStoredShownAndFilteredAsAdminOnly() {
        val me = GroupDevice(context, "Ana")
        val vm = GroupsViewModel(me.groups, me.crypto, me.repository)
        vm.showCreateGroup()
        vm.updateGroupName("Board")
        vm.selectGroupType(GroupType.ADMIN_ONLY)
        vm.updateNewMemberKey(CryptoManager().apply { generateKeyPair() }.getPublicKeyString())
        vm.addMember()
        vm.createGroup()

        awaitOnMainLooper { vm.uiState.value.groups.isNotEmpty() }
        vm.setTypeFilter(GroupType.ADMIN_ONLY)
        assertEquals(listOf("Board"), vm.uiState.value.filteredGroups.map { it.group.name })
        // Stored: a manager started later on the same device reads it back as admin-only.
        val reloaded = GroupManager(context, me.crypto, me.vps, crossPlatformMesh = CrossPlatformMesh(context, tcpPort = 0))
        assertEquals(GroupType.ADMIN_ONLY, with(vm) { reloaded.groups.value.single().getGroupType() })
        reloaded.cleanup()
        me.stop()
    }
}
