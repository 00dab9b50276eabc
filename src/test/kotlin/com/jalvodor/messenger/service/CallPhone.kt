/*
 * Assembles one identity's whole messaging and calling stack over a shared VPSClient, mesh and
 * in-memory database, so tests can run several phones in one JVM. Construction follows the
 * dependencies, and the call engine is initialized last under the phone's key and name.
 * callHistory reads stored call statuses straight from the database. stop leaves any group call,
 * cleans up the call engine and stops the mesh manager.
 */
package com.jalvodor.messenger.service

import android.content.Context
import androidx.room.Room
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient

/**
 * One identity's phone as AppModule and Hilt join it, on a database of its own: the message
 * repository over the group store and the scheduled calls, and the call engine with its group call
 * engine, started (polling the relay for call signals) as MainViewModel starts it. The relay is
 * the one `oshi.vps.url` names (RelayStandIn); the mesh listens on a free port and starts only
 * when a test starts it.
 */
class CallPhone(
    context: Context,
    val name: String,
    val crypto: CryptoManager = CryptoManager().apply { generateKeyPair() },
    val database: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
) {
    val key: String = crypto.exportPublicKeyBase64()
    val vpsClient = VPSClient(crypto)
    val mesh = CrossPlatformMesh(context, tcpPort = 0)
    val meshManager = MeshNetworkManager(context, crypto, mesh)
    val groups = GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh)
    val scheduledCalls = ScheduledCallManager(context, vpsClient, database)
    // The repository shares the phone's database, relay client and mesh with the group and
    // scheduled-call managers.
    val repository = MessageRepository(
        context, database, crypto, vpsClient, mesh, groups, TypingIndicatorManager(context, crypto, vpsClient),
        MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database), scheduledCalls
    )
    val groupCalls = GroupCallManager(context, vpsClient, database.groupDao(), crypto)
    val calls = EnhancedCallManager(context, vpsClient, meshManager, mesh, crypto, database, VideoCallManager(context, crypto), groupCalls)
        .apply { initialize(key, name) }

    /** The statuses of the call history rows with [peerKey]. */
    fun callHistory(peerKey: String): List<String> =
        database.query("SELECT status FROM call_history WHERE peerPublicKey = ?", arrayOf(peerKey)).use { rows ->
            List(rows.count) { rows.moveToPosition(it); rows.getString(0) }
        }

    fun stop() {
        groupCalls.leaveGroupCall()
        calls.cleanup()
        meshManager.stop()
    }
}
