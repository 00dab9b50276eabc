package com.jalvodor.messenger.ui

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.util.Rational
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageSyncService
import com.jalvodor.messenger.service.PrivacyCoverManager
import com.jalvodor.messenger.service.ScreenshotProtectionManager
import com.jalvodor.messenger.ui.theme.OSHITheme
import com.jalvodor.messenger.ui.viewmodel.CallViewModel
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Hilt injects screenshotProtection before onCreate runs, so it is safe to use there and in
 * onDestroy.
 */
@AndroidEntryPoint
class MainActivity : Hilt_MainActivity() {

    @Inject lateinit var screenshotProtection: ScreenshotProtectionManager
    @Inject lateinit var groupManager: GroupManager

    /**
     * Updated only from onPictureInPictureModeChanged, so it mirrors what the system reports
     * rather than what was requested.
     */
    var isInPipMode = false
        private set
    var isOnVideoCall = false  // set from the current navigation route
        internal set
    /**
     * Read when PiP is entered to choose the mute action's icon and label; the PiP action itself
     * does not change it.
     */
    var pipIsMuted = false
    // Pending navigation target from notification tap (null = no pending nav)
    internal var pendingNavRoute: String? by mutableStateOf(null)
    /** While the settings' biometric lock holds the content: from each start until a prompt succeeds. */
    private var locked by mutableStateOf(false)

    companion object {
        const val ACTION_PIP_MUTE = "com.jalvodor.messenger.pip.MUTE"
        const val ACTION_PIP_END = "com.jalvodor.messenger.pip.END"
        const val PIP_MUTE_REQUEST = 1001
        const val PIP_END_REQUEST = 1002
    }

    /**
     * Forwards PiP button taps as call broadcasts, so the call layer never depends on this
     * activity's PendingIntents.
     */
    private val pipActionReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: android.content.Context, intent: Intent) {
            when (intent.action) {
                ACTION_PIP_MUTE -> sendBroadcast(Intent("com.jalvodor.messenger.call.TOGGLE_MUTE"))
                ACTION_PIP_END  -> sendBroadcast(Intent("com.jalvodor.messenger.call.END_CALL"))
            }
        }
    }

    /**
     * Must be registered as a field initializer, before the activity is created, or launching it
     * later throws.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted ->
        Log.d("MainActivity", "POST_NOTIFICATIONS permission granted: $granted")
    }

    /** Read the notification nav intent extras and set pendingNavRoute; a group invite link
     *  (oshi://group/<id>) joins that group as Discover's Join does and opens its chat.
     *  Called from both onCreate (fresh launch from a notification or link)
     *  and onNewIntent (re-tap while the activity is already alive). */
    private fun handleNavIntent(intent: Intent?) {
        val invitedGroupId = intent?.data?.takeIf { it.scheme == "oshi" && it.host == "group" }?.lastPathSegment
        invitedGroupId?.let { id ->
            // Joined once the group's announcement is heard: at once when the mesh already has it.
            lifecycleScope.launch {
                val announced = groupManager.discoveredGroups.first { found -> found.any { it.groupId.equals(id, ignoreCase = true) } }
                groupManager.joinDiscoveredGroup(announced.first { it.groupId.equals(id, ignoreCase = true) })
            }
        }
        // A group id wins over a sender key when both extras are present.
        val groupId = intent?.getStringExtra("groupId") ?: invitedGroupId
        val senderPublicKeyHex = intent?.getStringExtra("senderKey")
        pendingNavRoute = when {
            groupId != null -> "groupChat/$groupId"
            // The key is encoded so that it stays a single route segment.
            senderPublicKeyHex != null -> "chat/${encodeKeyForNav(senderPublicKeyHex)}"
            else -> null
        }
        // The incoming-call notification's Accept and Decline (FCMService) answer or decline the
        // call once the call engine has it ringing; an answered call opens as voice or video, as
        // the Accept says.
        if (intent != null && intent.action in listOf("ACTION_ACCEPT_CALL", "ACTION_DECLINE_CALL")) {
            val calls = ViewModelProvider(this)[CallViewModel::class.java]
            val callId = intent.getStringExtra("call_id")
            lifecycleScope.launch {
                calls.callState.first { it == CallState.RINGING && calls.currentCall.value?.callId == callId }
                val peerKey = calls.currentCall.value?.peerPublicKey ?: return@launch
                if (intent.action == "ACTION_DECLINE_CALL") {
                    calls.declineCall()
                } else {
                    calls.acceptCall()
                    pendingNavRoute = "call/${encodeKeyForNav(peerKey)}/${intent.getBooleanExtra("is_video_call", false)}"
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNavIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Request POST_NOTIFICATIONS permission (Android 13+)
        requestNotificationPermission()

        // Start foreground message sync service
        val syncIntent = Intent(this, MessageSyncService::class.java)
        // startForegroundService requires the service to call startForeground promptly, or the
        // system stops the app.
        startForegroundService(syncIntent)

        // Register this activity with the centralized screenshot protection manager
        screenshotProtection.registerActivity(this)

        // Cancel any pending notifications
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Clears every notification from this app, not only the one that was tapped.
        notificationManager.cancelAll()

        // Only route explicitly if the activity was launched from a notification tap
        // (nav extras present); otherwise pendingNavRoute stays null.
        // handleNavIntent() is also called from onNewIntent() for the case where
        // the activity is already alive when the user taps a notification.
        handleNavIntent(intent)

        setContent {
            OSHITheme {
                // The content's saved state (the navigation's back stack) outlasts a lock.
                val content = rememberSaveableStateHolder()
                if (locked) BiometricLockScreen(onUnlock = ::askForBiometric)
                else content.SaveableStateProvider("main") { MainContent(activity = this) }
            }
        }
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // PiP is offered only during a video call; all other screens background normally.
        if (!isOnVideoCall) return
        try {
            // The distinct request codes keep the two PendingIntents apart, since their intents
            // differ only by action.
            val muteIntent = PendingIntent.getBroadcast(this, PIP_MUTE_REQUEST, Intent(ACTION_PIP_MUTE), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val endIntent = PendingIntent.getBroadcast(this, PIP_END_REQUEST, Intent(ACTION_PIP_END), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val muteAction = RemoteAction(
                Icon.createWithResource(this, if (pipIsMuted) R.drawable.ic_mic_off else R.drawable.ic_call),
                if (pipIsMuted) "Unmute" else "Mute",
                if (pipIsMuted) "Unmute microphone" else "Mute microphone",
                muteIntent
            )
            val endAction = RemoteAction(
                Icon.createWithResource(this, R.drawable.ic_call_end),
                "End",
                "End call",
                endIntent
            )

            // A 9:16 portrait ratio falls within the range the platform accepts for PiP.
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(9, 16))
                .setActions(listOf(muteAction, endAction))
                .build()
            enterPictureInPictureMode(params)
        } catch (e: Exception) {
            // PiP can be refused, for example when the device or the user disables it; the call
            // then carries on in the background.
            Log.e("MainActivity", "Failed to enter PiP: ${e.message}")
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        isInPipMode = isInPictureInPictureMode
        Log.d("MainActivity", "PiP mode: $isInPictureInPictureMode")
    }

    override fun onStart() {
        super.onStart()
        val filter = android.content.IntentFilter().apply {
            addAction(ACTION_PIP_MUTE)
            addAction(ACTION_PIP_END)
        }
        // On Android 13 and later the receiver is registered as not exported, so only this app's
        // own PendingIntents reach it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(pipActionReceiver, filter, android.content.Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(pipActionReceiver, filter)
        }
        // Started or back in the foreground: with the biometric lock on, the content waits for
        // the biometric.
        if (runBlocking { dataStore.data.first()[SettingsViewModel.KEY_BIOMETRIC_ENABLED] } == true) {
            locked = true
            askForBiometric()
        }
    }

    /** Ask for the biometric with the platform's prompt; its success shows the content. */
    private fun askForBiometric() {
        BiometricPrompt.Builder(this)
            .setTitle(getString(R.string.settings_biometric_lock))
            .setSubtitle(getString(R.string.settings_biometric_subtitle))
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .setNegativeButton(getString(android.R.string.cancel), mainExecutor) { _, _ -> Log.d("MainActivity", "Biometric prompt cancelled; the app stays locked") }
            .build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    locked = false
                }
            })
    }

    // Show the privacy cover whenever we lose foreground; remove it on resume.
    override fun onPause() {
        super.onPause()
        PrivacyCoverManager.showCover(this)
    }

    override fun onResume() {
        super.onResume()
        PrivacyCoverManager.hideCover(this)
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a receiver that is not registered throws, so the exception is swallowed.
        try { unregisterReceiver(pipActionReceiver) } catch (_: Exception) {}
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister from the manager
        screenshotProtection.unregisterActivity(this)
    }

    /**
     * Request POST_NOTIFICATIONS permission on Android 13+.
     */
    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                Log.d("MainActivity", "Requesting POST_NOTIFICATIONS permission")
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                Log.d("MainActivity", "POST_NOTIFICATIONS already granted")
            }
        }
    }
}
