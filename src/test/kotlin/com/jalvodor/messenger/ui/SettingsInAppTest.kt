/*
 * Launches MainActivity with Ana's identity and Bob as a contact, changes settings through the
 * activity's own SettingsViewModel, then checks their effect elsewhere in the running app. Every
 * test calls startApp first, which stores identity, contact and any lock flag before
 * ActivityScenario.launch. closeApp then closes the activity, stops Bob's call engine if one was
 * started, and clears stored settings. choose waits until the view model reads the new values
 * back, because they are written asynchronously.
 */
package com.jalvodor.messenger.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.FCMService
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.audio.AdaptiveBitrateController
import com.jalvodor.messenger.ui.viewmodel.CallViewModel
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Settings the started app acts on (the activity, Hilt's singletons, the relay stand-in), chosen
 * through the app's SettingsViewModel: message notifications, sound and vibration for Bob's
 * message; the default voice effect and the call quality with Bob (a second identity with his own
 * call engine); and the biometric lock, whose sensor is Robolectric's BiometricPrompt shadow.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsInAppTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val ana = CryptoManager().apply { generateKeyPair() }
    private val bob = CryptoManager().apply { generateKeyPair() }
    private lateinit var app: ActivityScenario<MainActivity>
    /**
     * Only the voice and call test creates Bob's phone; it stays null elsewhere, so closeApp skips
     * stop.
     */
    private var bobPhone: CallPhone? = null

    /**
     * An empty compose rule launches no activity; the tests launch MainActivity themselves after
     * storage is prepared, and the rule still finds its Compose content.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Start the app with Ana's identity, Bob a contact, and [lockOn] the biometric lock. */
    private fun startApp(lockOn: Boolean = false) {
        RelayStandIn.ensure()
        MlKitStart.run()
        MainViewModelJoin.storeIdentity(context, ana, "Ana", backupPromptDismissed = true)
        runBlocking {
            // The lock flag is written to the DataStore the view model reads, before launch, so
            // the activity starts locked.
            if (lockOn) context.dataStore.edit { it[SettingsViewModel.KEY_BIOMETRIC_ENABLED] = true }
            AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = bob.exportPublicKey(), alias = "Bob"))
        }
        app = ActivityScenario.launch(MainActivity::class.java)
    }

    @After
    fun closeApp() {
        app.close()
        bobPhone?.stop()
        MainViewModelJoin.clearSettings(context)
    }

    /**
     * onActivity runs the block on the main thread and returns after it, so model is set by the
     * time it is returned; the provider gives the activity-scoped instance, creating one if none
     * exists.
     */
    private inline fun <reified T : androidx.lifecycle.ViewModel> viewModel(): T {
        lateinit var model: T
        app.onActivity { model = ViewModelProvider(it)[T::class.java] }
        return model
    }

    /** Choose settings with the app's view model, and wait until [stored] reads them back. */
    private fun choose(choices: SettingsViewModel.() -> Unit, stored: SettingsViewModel.() -> Boolean) {
        val settings = viewModel<SettingsViewModel>()
        settings.choices()
        // awaitOnMain needs a non-null result, so takeIf turns the boolean check into the view
        // model or null, while the looper drains each poll for the viewModelScope writes.
        awaitOnMain { settings.takeIf { it.stored() } }
    }

    /**
     * Same polling as in the other UI tests, with a 20 s limit.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Bob's message handed to FCMService as Firebase would; the notifications it leaves posted. */
    private fun bobWrites(): List<Notification> {
        // setupService creates a fresh FCMService, and onMessageReceived is called directly with a
        // data-only RemoteMessage.
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage.Builder("relay").setData(
            mapOf("type" to "message", "senderKey" to bob.exportPublicKey(), "senderName" to "Bob", "preview" to "hi Ana")
        ).build())
        // allNotifications keeps everything still posted, so the filter by title keeps only Bob's;
        // the later single() calls require each new message from Bob to replace his earlier
        // notification rather than add another.
        return shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.extras.getString(Notification.EXTRA_TITLE) == "Bob" }
    }

    /**
     * Sound and vibration are read from the channel named by the notification's channelId, not
     * from the notification itself.
     */
    private fun channelOf(notification: Notification) =
        context.getSystemService(NotificationManager::class.java).getNotificationChannel(notification.channelId)

    @Test
    fun notificationsOffPostNoneAndSoundOrVibrationOffTakeItsSoundOrVibration() {
        startApp()
        // With notifications off, Bob's message must leave nothing posted for him.
        choose({ setNotificationsEnabled(false) }, { !notificationsEnabled.value })
        assertEquals(0, bobWrites().size)

        choose({ setNotificationsEnabled(true); setNotificationSound(false) }, { notificationsEnabled.value && !notificationSound.value })
        // Sound off: the channel has no sound, yet vibration stays on.
        val silent = channelOf(bobWrites().single())
        assertEquals(null, silent.sound)
        assertTrue(silent.shouldVibrate())

        // Swaps which of the two is off: sound back on, vibration off.
        choose({ setNotificationSound(true); setNotificationVibrate(false) }, { notificationSound.value && !notificationVibrate.value })
        val still = channelOf(bobWrites().single())
        assertTrue(still.sound != null)
        assertFalse(still.shouldVibrate())
    }

    @Test
    fun voiceNoteStartsWithTheDefaultEffectAndACallHoldsTheChosenQuality() {
        // Granted before launch so the second tap on the microphone can record.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        startApp()
        choose({ setDefaultVoiceEffect("Robot"); setCallQuality("Low") }, { defaultVoiceEffect.value == "Robot" && callQuality.value == "Low" })

        // A voice note in Bob's chat: the first tap on the microphone shows the hint, the second records.
        app.onActivity { it.pendingNavRoute = "chat/${encodeKeyForNav(bob.exportPublicKey())}" }
        waitFor { compose.onAllNodes(hasContentDescription("Record voice")).fetchSemanticsNodes().isNotEmpty() }
        repeat(2) { compose.onNodeWithContentDescription("Record voice").performClick() }
        // The recording UI shows "Robot" selected, which is the default effect chosen above.
        waitFor { compose.onAllNodes(hasText("Robot") and isSelected()).fetchSemanticsNodes().isNotEmpty() }

        // Bob calls; Ana's engine answers and holds the Low level for the call.
        val phone = CallPhone(context, "Bob", bob).also { bobPhone = it }
        runBlocking { phone.calls.startCall(ana.exportPublicKey(), "Ana", false) }
        val calls = viewModel<CallViewModel>()
        // Ana's CallViewModel must see the incoming call as RINGING before acceptCall can act on
        // it.
        waitFor { calls.callState.value == CallState.RINGING }
        calls.acceptCall()
        // Both sides must reach IN_CALL, and Ana's level must be LOW to match the "Low" quality
        // chosen earlier.
        waitFor { phone.calls.callState.value == CallState.IN_CALL && calls.bitrateLevel.value == AdaptiveBitrateController.BitrateLevel.LOW }
    }

    @Test
    fun biometricLockShowsTheContentOnlyAfterThePromptSucceedsAndAsksAgainInTheForeground() {
        startApp(lockOn = true)
        val unlock = context.getString(R.string.biometric_unlock)
        val chats = context.getString(R.string.bottom_nav_chats)
        // A locked start has an active prompt in the shadow and shows the unlock screen.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null && shown(unlock) }

        // A cancelled prompt must leave the lock up with the chats tab hidden; the looper is
        // drained once so the error callback has run before the assert.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(unlock) && !shown(chats))

        // Tapping unlock opens a new prompt session, which the shadow then completes successfully.
        compose.onNodeWithText(unlock).performClick()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { shown(chats) && !shown(unlock) }

        // Dropping to CREATED and back to RESUMED stands for leaving and returning to the
        // foreground, after which the lock must show again.
        app.moveToState(Lifecycle.State.CREATED)
        app.moveToState(Lifecycle.State.RESUMED)
        waitFor { shown(unlock) && !shown(chats) }
    }
}
