package com.jalvodor.messenger.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.MessageSyncService
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin.Companion.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun firstStart() = MainViewModelJoin.clearSettings(context)

    @Test
    fun firstStartIsNotOnboardedOnceLoaded() {
        val viewModel = MainViewModelJoin(context).viewModel
        waitUntil { !viewModel.isLoading.value }
        assertFalse(viewModel.isOnboarded.value)
    }

    @Test
    fun createdIdentityStartsTheMeshAndTheMessageSyncService() {
        val join = MainViewModelJoin(context)
        waitUntil { !join.viewModel.isLoading.value }
        runBlocking { join.viewModel.createIdentity("Ana") }
        waitUntil { join.mesh._isRunning.value }

        val started = shadowOf(context as Application).nextStartedService
        assertEquals(MessageSyncService::class.java.name, started?.component?.className)
        join.mesh.stop()
    }

    @Test
    fun storedPublicKeyWithoutItsPrivateKeyStartsOnboardingAgain() {
        runBlocking {
            context.dataStore.edit { setImportedPublicKey(it, CryptoManager().apply { generateKeyPair() }.exportPublicKey()) }
        }
        val viewModel = MainViewModelJoin(context).viewModel
        waitUntil { !viewModel.isLoading.value }

        assertFalse(viewModel.isOnboarded.value)
        assertEquals(null, runBlocking { context.dataStore.data.first()[MainViewModel.KEY_PUBLIC_KEY] })
    }

    @Test
    fun unreadCountFollowsAnIncomingMessageAndReading() {
        val join = MainViewModelJoin(context)
        val viewModel = join.viewModel
        waitUntil { !viewModel.isLoading.value }
        runBlocking { viewModel.createIdentity("Ana") }
        val before = viewModel.totalUnreadCount.value
        val sender = CryptoManager().apply { generateKeyPair() }

        runBlocking {
            assertTrue(VPSClient(sender).sendMessage(viewModel._publicKey.value, "are you there?"))
            join.vpsClient.fetchMessages()
        }
        waitUntil { viewModel.totalUnreadCount.value == before + 1 }

        runBlocking { viewModel.messageRepository.markConversationAsRead(sender.exportPublicKey()) }
        waitUntil { viewModel.totalUnreadCount.value == before }
    }

    @Test
    fun backupPromptShowsOnceAndStaysClosedOnceDismissed() {
        val viewModel = MainViewModelJoin(context).viewModel
        waitUntil { !viewModel.isLoading.value }
        assertFalse(viewModel.needsBackupPrompt.value)
        runBlocking { viewModel.createIdentity("Ana") }
        waitUntil { viewModel.needsBackupPrompt.value }

        viewModel.dismissBackupPrompt()
        waitUntil { !viewModel.needsBackupPrompt.value }

        val next = MainViewModelJoin(context).viewModel
        waitUntil { !next.isLoading.value }
        assertTrue(next.isOnboarded.value)
        assertFalse(next.needsBackupPrompt.value)
    }
}
