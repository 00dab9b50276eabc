package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MultiDeviceSyncManager
import com.jalvodor.messenger.service.VideoCallManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * MainViewModel joined as Hilt joins it, over the real DataStore and database; the relay is the
 * stand-in (stubs/relay).
 */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private lateinit var vpsClient: VPSClient

    @Before
    fun clearSettings() = runBlocking<Unit> {
        context.dataStore.edit { it.clear() }
    }

    private fun viewModel(crypto: CryptoManager = CryptoManager()): MainViewModel {
        RelayStandIn.ensure()
        vpsClient = VPSClient(crypto)
        val mesh = CrossPlatformMesh(context)
        val meshManager = MeshNetworkManager(context, crypto, mesh)
        val database = AppDatabase.getInstance(context)
        val repository = MessageRepository(context, database, crypto, vpsClient, mesh, GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh))
        val callManager = EnhancedCallManager(context, vpsClient, meshManager, mesh, crypto, database, VideoCallManager(context, crypto))
        return MainViewModel(context, crypto, vpsClient, meshManager, mesh, repository, callManager, MultiDeviceSyncManager(context, crypto, vpsClient))
    }

    /** Runs the main looper (where the view model's coroutines run) until [done]. */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    @Test
    fun firstStartIsNotOnboardedOnceLoaded() {
        val viewModel = viewModel()
        waitUntil { !viewModel.isLoading.value }
        assertFalse(viewModel.isOnboarded.value)
    }

    @Test
    fun createdIdentityIsRestoredByTheNextStart() {
        val first = viewModel()
        waitUntil { !first.isLoading.value }
        runBlocking { first.createIdentity("Ana") }
        val publicKey = first._publicKey.value

        val crypto = CryptoManager()
        val next = viewModel(crypto)
        waitUntil { !next.isLoading.value }

        assertTrue(next.isOnboarded.value)
        assertEquals("Ana", next._displayName.value)
        assertEquals(publicKey, crypto.getPublicKeyString())
    }

    @Test
    fun storedPublicKeyWithoutItsPrivateKeyStartsOnboardingAgain() {
        runBlocking {
            context.dataStore.edit { setImportedPublicKey(it, CryptoManager().apply { generateKeyPair() }.exportPublicKey()) }
        }
        val viewModel = viewModel()
        waitUntil { !viewModel.isLoading.value }

        assertFalse(viewModel.isOnboarded.value)
        assertEquals(null, runBlocking { context.dataStore.data.first()[MainViewModel.KEY_PUBLIC_KEY] })
    }

    @Test
    fun unreadCountFollowsAnIncomingMessageAndReading() {
        val viewModel = viewModel()
        waitUntil { !viewModel.isLoading.value }
        runBlocking { viewModel.createIdentity("Ana") }
        val before = viewModel.totalUnreadCount.value
        val sender = CryptoManager().apply { generateKeyPair() }

        runBlocking {
            assertTrue(VPSClient(sender).sendMessage(viewModel._publicKey.value, "are you there?"))
            vpsClient.fetchMessages()
        }
        waitUntil { viewModel.totalUnreadCount.value == before + 1 }

        runBlocking { viewModel.messageRepository.markConversationAsRead(sender.exportPublicKey()) }
        waitUntil { viewModel.totalUnreadCount.value == before }
    }

    @Test
    fun backupPromptShowsOnceAndStaysClosedOnceDismissed() {
        val viewModel = viewModel()
        waitUntil { !viewModel.isLoading.value }
        assertFalse(viewModel.needsBackupPrompt.value)
        runBlocking { viewModel.createIdentity("Ana") }
        waitUntil { viewModel.needsBackupPrompt.value }

        viewModel.dismissBackupPrompt()
        waitUntil { !viewModel.needsBackupPrompt.value }

        val next = viewModel()
        waitUntil { !next.isLoading.value }
        assertTrue(next.isOnboarded.value)
        assertFalse(next.needsBackupPrompt.value)
    }
}
