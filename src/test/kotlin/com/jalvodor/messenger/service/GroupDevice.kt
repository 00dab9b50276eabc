/*
 * Builds one device's group stack through AppModule, so group tests use the app's own wiring, and
 * drives the relay between several such devices. The init block starts the relay before the VPS
 * client exists, and each provider takes what was built before it: vps, then bots, then groups,
 * then the repository. relayUntil idles the main looper, checks its condition, then fetches every
 * device's relay messages and tries again. stop shuts down the mesh, the groups and the bots.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.di.AppModule
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.ui.viewmodel.GroupChatViewModel
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * One device's groups and bots as AppModule joins them (the group manager with the bots' trigger
 * hook and the group table), with its own identity, relay client and a mesh on a free port.
 */
class GroupDevice(context: Context, val name: String) {
    val crypto = CryptoManager().apply { generateKeyPair() }
    val key: String = crypto.getPublicKeyString()
    /**
     * Port 0 lets the system pick a free TCP port, so several devices can run meshes in one JVM.
     */
    val mesh = CrossPlatformMesh(context, tcpPort = 0)
    val database: AppDatabase = AppModule.provideAppDatabase(context)
    val vps: VPSClient
    val bots: BotManager
    val groups: GroupManager
    val repository: MessageRepository

    init {
        // Has to run before provideVPSClient so the client sees the relay's URL.
        RelayStandIn.ensure()
        vps = AppModule.provideVPSClient(crypto)
        bots = AppModule.provideBotManager(context, database, vps, crypto)
        groups = AppModule.provideGroupManager(context, crypto, vps, mesh, bots)
        repository = MessageRepository(
            context, database, crypto, vps, mesh, groups,
            AppModule.provideTypingIndicatorManager(context, crypto, vps),
            AppModule.provideMessageActionsManager(context, crypto, vps),
            AppModule.provideMessageReactionManager(context, crypto, vps, database),
            ScheduledCallManager(context, vps, database)
        )
    }

    /** The group chat screen's view model for [groupId] on this device. */
    fun chat(groupId: String) =
        GroupChatViewModel(groups, crypto, repository, database.groupDao(), SavedStateHandle(mapOf("groupId" to groupId)))

    fun stop() {
        mesh.stop()
        groups.cleanup()
        bots.cleanup()
    }
}

/**
 * Fetches what the relay holds for [devices] (as their polling does) and runs the main looper
 * until [condition] holds; fails after 20 seconds.
 */
fun relayUntil(vararg devices: GroupDevice, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (true) {
        // Idling first lets work posted after the previous fetch update state before the condition
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met within 20 s" }
        // Fetches for each device in turn, blocking until all have finished.
        runBlocking { devices.forEach { it.vps.fetchMessages() } }
        Thread.sleep(50)
    }
}
