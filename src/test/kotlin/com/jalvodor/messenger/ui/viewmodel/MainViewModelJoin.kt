package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MultiDeviceSyncManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.service.VideoCallManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * MainViewModel joined as Hilt joins it, over the real DataStore and database, with the relay
 * stand-in (stubs/relay) as relay.
 */
class MainViewModelJoin(private val context: Context, crypto: CryptoManager = CryptoManager()) {
    val vpsClient: VPSClient
    /** On a free port, so that the meshes of several starts don't collide. */
    val mesh = CrossPlatformMesh(context, 0)
    val viewModel: MainViewModel

    init {
        RelayStandIn.ensure()
        vpsClient = VPSClient(crypto)
        val meshManager = MeshNetworkManager(context, crypto, mesh)
        val database = AppDatabase.getInstance(context)
        val repository = MessageRepository(
            context, database, crypto, vpsClient, mesh, GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database),
            ScheduledCallManager(context, vpsClient, database)
        )
        val callManager = EnhancedCallManager(context, vpsClient, meshManager, mesh, crypto, database, VideoCallManager(context, crypto),
            GroupCallManager(context, vpsClient, database.groupDao(), crypto))
        viewModel = MainViewModel(context, crypto, vpsClient, meshManager, mesh, repository, callManager, MultiDeviceSyncManager(context, crypto, vpsClient))
    }

    companion object {
        /** A first start: nothing stored in the settings. */
        fun clearSettings(context: Context) = runBlocking<Unit> {
            context.dataStore.edit { it.clear() }
        }

        /** An identity [crypto] named [name] stored as onboarding stores it, in settings cleared first. */
        fun storeIdentity(context: Context, crypto: CryptoManager, name: String, backupPromptDismissed: Boolean = false) = runBlocking<Unit> {
            context.dataStore.edit {
                it.clear()
                setIdentityPreferences(it, crypto.exportPublicKey(), name)
                it[SettingsViewModel.KEY_PRIVATE_KEY] = crypto.exportPrivateKey()
                if (backupPromptDismissed) it[booleanPreferencesKey("backup_prompt_dismissed")] = true
            }
        }

        /** Runs the main looper (where view model coroutines run) until [done]. */
        fun waitUntil(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!done()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
                Thread.sleep(10)
            }
        }
    }
}
