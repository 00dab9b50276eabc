/*
 * Checks that VoiceCallScreen, opened for a contact, places a call that reaches the other side and
 * ends it again. Alice and Bob each get an EnhancedCallManager with its own mesh, in-memory
 * database and VPSClient, and each manager is initialised with its owner's key. The screen runs
 * over Alice's VoiceCallViewModel. The test waits for Bob to ring, checks the "Ringing..." text,
 * presses End Call, and then checks that both sides are back to idle. The compose rule is wrapped
 * in a rule that first registers ComponentActivity as a launcher activity. After the test, every
 * manager created is cleaned up.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.GroupCallManager
import com.jalvodor.messenger.service.VideoCallManager
import com.jalvodor.messenger.ui.viewmodel.VoiceCallViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.RobolectricTestRunner

/**
 * The voice call screen opened from a chat places the call, shows it ringing, and hangs up.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceCallScreenTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * This rule has no annotation of its own; it runs as the inner part of the chain below, after
     * the activity has been registered.
     */
    val compose = createComposeRule()

    /** The compose rule's host activity comes from ui-test-manifest, which the app's manifest lacks. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            // The host activity is added together with a MAIN/LAUNCHER intent filter before
            // base.evaluate(), which starts the compose rule and its activity.
            override fun evaluate() {
                val host = ComponentName(context, ComponentActivity::class.java)
                shadowOf(context.packageManager).addActivityIfNotPresent(host)
                shadowOf(context.packageManager).addIntentFilterForActivity(host,
                    IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
                base.evaluate()
            }
        }
    }.around(compose)
    /**
     * Keeps every manager built by callManager, so cleanUp can release them all after the test,
     * whether it passed or failed.
     */
    private val managers = mutableListOf<EnhancedCallManager>()

    private fun callManager(crypto: CryptoManager): EnhancedCallManager {
        // Each manager gets its own mesh (with tcpPort = 0) and its own in-memory Room database,
        // so Alice's and Bob's call state never share storage.
        val mesh = CrossPlatformMesh(context, tcpPort = 0)
        val database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val vpsClient = VPSClient(crypto)
        return EnhancedCallManager(context, vpsClient, MeshNetworkManager(context, crypto, mesh), mesh,
            crypto, database, VideoCallManager(context, crypto), GroupCallManager(context, vpsClient, database.groupDao(), crypto)).also {
            // The manager is initialised with its owner's Base64 public key before it is returned.
            it.initialize(crypto.exportPublicKeyBase64())
            managers += it
        }
    }

    /** The view model's coroutines resume on the main looper, which this test thread runs. */
    private fun awaitWithMainLooper(condition: () -> Boolean) = compose.waitUntil(15_000) {
        // Each poll first runs the tasks posted to the main looper, because the view model's
        // coroutines only move forward when that looper is drained.
        ShadowLooper.idleMainLooper()
        condition()
    }

    @After
    fun cleanUp() = managers.forEach { it.cleanup() }

    @Test
    fun screenPlacesTheCallAndHangsUp() {
        RelayStandIn.ensure()
        val alice = CryptoManager().apply { generateKeyPair() }
        val bob = CryptoManager().apply { generateKeyPair() }
        val aliceCalls = callManager(alice)
        val bobCalls = callManager(bob)
        // The view model gets a separate in-memory database, apart from the ones inside the two
        // managers.
        val viewModel = VoiceCallViewModel(aliceCalls, Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build())
        var ended = false

        compose.setContent {
            VoiceCallScreen(
                contactPublicKeyBase64 = bob.exportPublicKeyBase64(),
                isAlreadyActive = true,
                onBackClick = {},
                onCallEnded = { ended = true },
                viewModel = viewModel
            )
        }
        // Bob ringing shows that the call placed from the screen reached Bob's manager.
        awaitWithMainLooper { bobCalls.callState.value == CallState.RINGING }
        compose.onNodeWithText("Ringing...").assertExists()

        // The End Call button is found by its content description, not by its text.
        compose.onNodeWithContentDescription("End Call").performClick()
        awaitWithMainLooper { ended }
        assertEquals(CallState.IDLE, aliceCalls.callState.value)
        // Bob's side must first leave RINGING, and only then is his current call checked to be
        // cleared.
        awaitWithMainLooper { bobCalls.callState.value != CallState.RINGING }
        assertTrue(bobCalls.currentCall.value == null)
    }
}
