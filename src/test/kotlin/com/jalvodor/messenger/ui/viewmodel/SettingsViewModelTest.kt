/*
 * Runs SettingsViewModel over the shared AppDatabase and the app's DataStore. setUp builds one
 * MessageRepository per test, and viewModel() makes a new view model on it each time, so a value
 * that shows in a second instance can only have come from storage. The await extension polls a
 * flow until a predicate holds, because setters take effect asynchronously. The tests cover stored
 * toggles, the screenshot manager, counts derived from the repository, correcting an unknown call
 * mode, and disconnect wiping the store.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The view model joined as SettingsViewModel_Factory joins it, over the real DataStore and
 * database; the relay client points at a closed loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val crypto = CryptoManager().apply { generateKeyPair() }
    private val database = AppDatabase.getInstance(context)
    /**
     * Shared by every view model built in one test, so a toggle made through any of them is
     * visible on this manager.
     */
    private val screenshotProtection = ScreenshotProtectionManager(context)
    private lateinit var repository: MessageRepository

    @Before
    fun setUp() {
        // The property is set only around the VPSClient construction; clearing it right after
        // keeps clients built later in the same process off this address.
        System.setProperty("oshi.vps.url", "http://127.0.0.1:9")
        val vpsClient = VPSClient(crypto)
        System.clearProperty("oshi.vps.url")
        val mesh = CrossPlatformMesh(context)
        repository = MessageRepository(
            context, database, crypto, vpsClient, mesh, GroupManager(context, crypto, vpsClient, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, crypto, vpsClient), MessageActionsManager(context, crypto, vpsClient), MessageReactionManager(context, crypto, vpsClient, database),
            ScheduledCallManager(context, vpsClient, database)
        )
    }

    private fun viewModel() = SettingsViewModel(
        context, crypto, repository, MeshNetworkManager(context, crypto, CrossPlatformMesh(context)), screenshotProtection, database
    )

    /**
     * T : Any leaves null free to mean "predicate not met yet"; the matching value is returned,
     * which the statistics test asserts on.
     */
    private fun <T : Any> StateFlow<T>.await(predicate: (T) -> Boolean): T = awaitOnMain { value.takeIf(predicate) }

    @Test
    fun toggledSettingsAreStoredAndReadByANewViewModel() {
        // Both instances share the repository and the store; the second never calls a setter, so
        // its false values must be read from storage.
        val first = viewModel()
        first.setReadReceipts(false)
        first.setNotificationSound(false)

        first.readReceipts.await { !it }
        first.notificationSound.await { !it }
        val second = viewModel()
        second.readReceipts.await { !it }
        second.notificationSound.await { !it }
    }

    @Test
    fun screenshotProtectionToggleReachesTheManager() {
        val viewModel = viewModel()
        // Protection is expected to start enabled, so the first toggle is a real change.
        screenshotProtection.isProtectionEnabled.await { it }

        viewModel.setScreenshotProtection(false)
        screenshotProtection.isProtectionEnabled.await { !it }

        viewModel.setScreenshotProtection(true)
        screenshotProtection.isProtectionEnabled.await { it }
    }

    @Test
    fun statisticsFollowTheRepositorysConversationsAndMessages() = runBlocking {
        val viewModel = viewModel()
        val dana = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()
        val eli = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()

        // Three messages to two peers: dana gets two and eli one, so chatCount must reach 2 and
        // messageCount 3.
        repository.sendTextMessage(dana, "one")
        repository.sendTextMessage(dana, "two")
        repository.sendTextMessage(eli, "three")

        viewModel.chatCount.await { it == 2 }
        assertEquals(3, viewModel.messageCount.await { it == 3 })
    }

    @Test
    fun unknownCallPrivacyModeIsStoredAsDirect() {
        val viewModel = viewModel()
        viewModel.setCallPrivacyMode("relay")
        viewModel.callPrivacyMode.await { it == "relay" }

        // "onion" is not a recognised mode, so it is stored as "direct" rather than leaving the
        // earlier "relay" in place.
        viewModel.setCallPrivacyMode("onion")
        viewModel.callPrivacyMode.await { it == "direct" }
    }

    @Test
    fun disconnectClearsTheStoreBackToDefaults() {
        val viewModel = viewModel()
        viewModel.setLastSeen(false)
        viewModel.lastSeen.await { !it }

        // Used only as a flag that the disconnect callback ran.
        val done = CompletableDeferred<Unit>()
        viewModel.disconnect { done.complete(Unit) }

        awaitOnMain { done.takeIf { it.isCompleted } }
        // An empty map means every key was removed, not just reset to its default.
        assertEquals(emptyMap<Any, Any>(), runBlocking { context.dataStore.data.first().asMap() })
        // With the store empty, lastSeen falls back to its default of true.
        viewModel.lastSeen.await { it }
    }
}
