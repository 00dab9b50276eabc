/*
 * Checks that the QR code screen encodes this device's own public key and shows the name saved at
 * onboarding. The test saves a new key pair's public key and the name "Ana" in the app's
 * DataStore. It then builds the message repository and ProfileEditViewModel over that identity and
 * hosts QRCodeScreen in a ComponentActivity that it launches itself. Once the name is on screen,
 * it draws the whole window into a bitmap and decodes it with readQrCode. The identity is written
 * before the view model is built, and the window is only drawn after the name has appeared.
 */
package com.jalvodor.messenger.ui.screens

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.ProfileEditViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import com.jalvodor.messenger.ui.viewmodel.setIdentityPreferences
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so root.draw further down produces an
 * image the QR reader can decode.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRCodeScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun qrCodeHoldsTheOwnPublicKeyAndShowsTheOnboardingName() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val me = CryptoManager().apply { generateKeyPair() }
        // DataStore's edit is a suspend call, so runBlocking makes sure the key and name are saved
        // before any manager or view model reads them.
        runBlocking { context.dataStore.edit { setIdentityPreferences(it, me.exportPublicKey(), "Ana") } }
        RelayStandIn.ensure()
        val vps = VPSClient(me)
        val mesh = CrossPlatformMesh(context)
        val database = AppDatabase.getInstance(context)
        val repository = MessageRepository(
            context, database, me, vps, mesh, GroupManager(context, me, vps, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, me, vps), MessageActionsManager(context, me, vps), MessageReactionManager(context, me, vps, database),
            ScheduledCallManager(context, vps, database)
        )
        val viewModel = ProfileEditViewModel(context, me, repository)

        // ActivityScenario can only launch an activity the shadow package manager knows about, so
        // ComponentActivity is registered here if it is not already declared.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // What the window shows, drawn into a bitmap.
        val image = ActivityScenario.launch(ComponentActivity::class.java).use { scenario ->
            scenario.onActivity { it.setContent { QRCodeScreen(onBack = {}, viewModel = viewModel) } }
            // The QR image node must exist at once; only the name below is waited for.
            compose.onNodeWithContentDescription("My QR code").assertExists()
            // The test polls for up to 5 seconds until a node with the text "Ana" exists, instead
            // of asserting at once. Drawing earlier could capture the screen before the name is
            // filled in.
            compose.waitUntil(5000) { compose.onAllNodes(hasText("Ana")).fetchSemanticsNodes().isNotEmpty() }
            // The bitmap is created inside the onActivity lambda, which runs on the activity's
            // thread, so it is handed out through a lateinit local.
            lateinit var drawn: Bitmap
            scenario.onActivity {
                val root = it.window.decorView
                // The bitmap has the decor view's full size and a 32-bit ARGB format, so the QR
                // code is drawn at whatever size the layout gave it.
                drawn = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(drawn))
            }
            drawn
        }
        assertEquals(me.exportPublicKeyBase64(), readQrCode(image))
    }
}
