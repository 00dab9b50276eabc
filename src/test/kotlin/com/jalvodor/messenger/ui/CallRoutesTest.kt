package com.jalvodor.messenger.ui

import android.Manifest
import android.app.Application
import android.app.Notification
import android.content.pm.PackageManager
import android.os.Looper
import android.telecom.Connection
import android.telecom.TelecomManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.FCMService
import com.jalvodor.messenger.service.GroupCallStatus
import com.jalvodor.messenger.service.IncomingCallService
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.OshiConnectionService
import com.jalvodor.messenger.service.ScheduledMessageWorkerEntryPoint
import com.jalvodor.messenger.ui.screens.GroupCallViewModel
import com.jalvodor.messenger.ui.viewmodel.CallViewModel
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Calls in the started app: Bob, a second identity with his own call engine, calls Ana (the app)
 * over the relay stand-in. The incoming-call screen declines or answers as voice or as video, the
 * Video control switches a call to video, an ended call is not placed again, a video call sends
 * Ana's camera (Robolectric's camera shadow) to Bob until she turns video off, and leaving the app
 * during it enters picture-in-picture. A refused microphone keeps the call screen closed. The
 * ringing notification of Bob's call push, and Telecom, answer or decline the call; the
 * notification goes as the call stops ringing. In a
 * group call Ana starts with Bob and a third phone, Carol, each hears the others until one mutes.
 */
@RunWith(RobolectricTestRunner::class)
class CallRoutesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val ana = CryptoManager().apply { generateKeyPair() }
    private val bob = CryptoManager().apply { generateKeyPair() }
    private lateinit var bobPhone: CallPhone
    private lateinit var bobCalls: EnhancedCallManager

    @get:Rule(order = 0)
    val standIns = object : ExternalResource() {
        override fun before() {
            RelayStandIn.ensure()
            MlKitStart.run()
            shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
            MainViewModelJoin.storeIdentity(context, ana, "Ana", backupPromptDismissed = true)
            bobPhone = CallPhone(context, "Bob", bob)
            bobCalls = bobPhone.calls
        }

        override fun after() = bobPhone.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    /** Ana's call engine, Hilt's singleton, as the app's call view model holds it. */
    private val anaCalls: EnhancedCallManager
        get() = CallViewModel::class.java.getDeclaredField("callManager").run {
            isAccessible = true
            get(ViewModelProvider(compose.activity)[CallViewModel::class.java]) as EnhancedCallManager
        }

    /** Waits for [condition], letting the main looper's clock run. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** Bob calls Ana; her app shows the incoming-call screen, then its button [index]. */
    private fun bobCallsAndAnaAnswers(video: Boolean, index: Int) {
        waitFor { shown(text(R.string.bottom_nav_chats)) }
        runBlocking { bobCalls.startCall(ana.exportPublicKey(), "Ana", video) }
        waitFor { shown(text(if (video) R.string.incoming_video_call else R.string.incoming_voice_call)) }
        // Its buttons, in order: decline, voice, video; they are the only ones once the chats are gone.
        waitFor { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size == 3 }
        compose.onAllNodes(hasClickAction())[index].performClick()
    }

    /** The call is over on both sides and Ana is back on the chats tab, with no call placed. */
    private fun assertEndedForGood() {
        waitFor { shown(text(R.string.bottom_nav_chats)) && anaCalls.callState.value == CallState.IDLE }
        assertEquals(null, anaCalls.currentCall.value)
        assertEquals(null, bobCalls.currentCall.value)
    }

    /**
     * Bob calls; his call-wake push reaches FCMService as Firebase hands it over, and the service
     * it starts shows the ringing notification, once Ana's app has the call.
     */
    private fun bobCallsWithAPush(video: Boolean): Notification {
        waitFor { shown(text(R.string.bottom_nav_chats)) && anaCalls.callState.value == CallState.IDLE && bobCalls.callState.value == CallState.IDLE }
        runBlocking { bobCalls.startCall(ana.exportPublicKey(), "Ana", video) }
        val wake = mapOf("type" to "incoming_call_wake", "callerPublicKey" to bob.exportPublicKey(), "callerName" to "Bob",
            "callId" to bobCalls.currentCall.value!!.callId, "isVideoCall" to "$video")
        Robolectric.setupService(FCMService::class.java).onMessageReceived(RemoteMessage.Builder("relay").setData(wake).build())
        val started = generateSequence { shadowOf(context).nextStartedService }.last { it.component?.className == IncomingCallService::class.java.name }
        generateSequence { shadowOf(context).nextStoppedService }.count()
        waitFor { anaCalls.callState.value == CallState.RINGING }
        return shadowOf(Robolectric.buildService(IncomingCallService::class.java, started).create().startCommand(0, 1).get()).lastForegroundNotification
    }

    /** Ana taps the notification's [action]; the activity gets its intent. */
    private fun tap(notification: Notification, action: String) = InstrumentationRegistry.getInstrumentation()
        .callActivityOnNewIntent(compose.activity, shadowOf(notification.actions.single { it.title == action }.actionIntent).savedIntent)

    /** The app stopped the ringing notification's service (Android then takes the notification down). */
    private fun ringingStopped() = generateSequence { shadowOf(context).nextStoppedService }.any { it.component?.className == IncomingCallService::class.java.name }

    /** Telecom's connection for Ana's ringing call, once the engine has reported the call to it. */
    private fun ringingConnection(): Connection {
        val telecom = shadowOf(context.getSystemService(TelecomManager::class.java))
        val callId = anaCalls.currentCall.value!!.callId
        val ringing = { telecom.allIncomingCalls.lastOrNull { it.extras.getString(OshiConnectionService.EXTRA_CALL_ID) == callId } }
        waitFor { ringing() != null }
        return telecom.allowIncomingCall(ringing())!!
    }

    @Test
    fun ringingNotificationAndTelecomAnswerOrDeclineAndTheNotificationGoes() {
        // The notification's Accept answers a video call as video, and the notification goes.
        tap(bobCallsWithAPush(video = true), "Accept")
        waitFor { bobCalls.callState.value == CallState.IN_CALL && compose.activity.isOnVideoCall }
        assertTrue(ringingStopped())
        bobCalls.endCall()
        assertEndedForGood()

        // Its Decline ends the call on both phones.
        tap(bobCallsWithAPush(video = false), "Decline")
        waitFor { bobCalls.currentCall.value == null }
        assertTrue(ringingStopped())
        assertEndedForGood()

        // Telecom's answer connects the call, and its reject ends the next on both phones.
        bobCallsWithAPush(video = false)
        ringingConnection().onAnswer()
        waitFor { bobCalls.callState.value == CallState.IN_CALL && anaCalls.callState.value == CallState.IN_CALL }
        bobCalls.endCall()
        assertEndedForGood()
        bobCallsWithAPush(video = false)
        ringingConnection().onReject()
        waitFor { bobCalls.currentCall.value == null }
        assertEndedForGood()
    }

    @Test
    fun declinedCallEndsOnBothSides() {
        bobCallsAndAnaAnswers(video = false, index = 0)
        waitFor { bobCalls.currentCall.value == null }
        assertEndedForGood()
    }

    @Test
    fun answeredVoiceCallSwitchesToVideoAndIsNotPlacedAgainWhenItEnds() {
        bobCallsAndAnaAnswers(video = false, index = 1)
        waitFor { bobCalls.callState.value == CallState.IN_CALL && shown("Video") }
        assertFalse(compose.activity.isOnVideoCall)

        compose.onNodeWithContentDescription("Video").performClick()
        waitFor { compose.onAllNodes(hasContentDescription(text(R.string.call_video_off))).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(compose.activity.isOnVideoCall)

        bobCalls.endCall()
        assertEndedForGood()
    }

    @Test
    fun callAnsweredAsVideoSendsTheCameraAndEntersPictureInPicture() {
        bobCallsAndAnaAnswers(video = false, index = 2)
        waitFor { bobCalls.callState.value == CallState.IN_CALL && compose.activity.isOnVideoCall }
        compose.onNodeWithContentDescription(text(R.string.call_blur_on)).performClick()

        // Preview frames from Ana's camera reach Bob's screen.
        lateinit var camera: android.hardware.Camera
        waitFor { anaCalls.videoCallManager.camera?.also { camera = it } != null }
        val size = camera.parameters.previewSize
        val frame = ByteArray(size.width * size.height * 3 / 2) { (it % 251).toByte() }
        waitFor {
            shadowOf(camera).invokePreviewCallback(frame)
            bobCalls.remoteVideoFrame.value != null
        }

        // Turning video off closes the camera.
        compose.onNodeWithContentDescription(text(R.string.call_video_off)).performClick()
        waitFor { anaCalls.videoCallManager.camera == null }

        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(compose.activity)
        assertTrue(compose.activity.isInPictureInPictureMode)
    }

    @Test
    fun ringingCallOpenedAtTheCallRouteIsAnsweredAsVideoByAcceptVideo() {
        waitFor { shown(text(R.string.bottom_nav_chats)) }
        runBlocking { bobCalls.startCall(ana.exportPublicKey(), "Ana", false) }
        waitFor { shown(text(R.string.incoming_voice_call)) }
        compose.activity.pendingNavRoute = "call/${encodeKeyForNav(bob.exportPublicKey())}/false"
        waitFor { compose.onAllNodes(hasContentDescription("Accept Video")).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("Accept Video").performClick()
        waitFor { bobCalls.callState.value == CallState.IN_CALL && compose.activity.isOnVideoCall }
    }

    @Test
    fun refusedMicrophoneShowsWhyAndGoesBack() {
        shadowOf(context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        waitFor { shown(text(R.string.bottom_nav_chats)) }
        compose.activity.pendingNavRoute = "call/${encodeKeyForNav(bob.exportPublicKey())}/false"

        waitFor { shadowOf(compose.activity).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.RECORD_AUDIO) == true }
        val request = shadowOf(compose.activity).lastRequestedPermission
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        waitFor { shown(text(R.string.call_permission_refused)) }
        compose.onNodeWithText(text(R.string.call_permission_back)).performClick()
        waitFor { shown(text(R.string.bottom_nav_chats)) }
        assertEquals(CallState.IDLE, anaCalls.callState.value)
    }

    @Test
    fun groupCallCarriesEachMembersVoiceToTheOthersUntilOneMutes() {
        val phones = listOf(bobPhone, CallPhone(context, "Carol"))
        try {
            waitFor { shown(text(R.string.bottom_nav_chats)) }
            // Ana's group reaches Bob's and Carol's phones over the relay.
            val app = EntryPointAccessors.fromApplication(context, ScheduledMessageWorkerEntryPoint::class.java).messageRepository()
            val group = app.groupManager.createGroup(name = "Trail Crew", memberPublicKeys = phones.map { it.key })
            waitFor { runBlocking { phones.all { it.vpsClient.fetchMessages(); it.database.groupDao().getGroupById(group.id) != null } } }

            // Ana calls from the group's chat; Bob and Carol join on their phones.
            compose.activity.pendingNavRoute = "groupChat/${group.id}"
            waitFor { compose.onAllNodes(hasContentDescription(text(R.string.group_chat_call))).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithContentDescription(text(R.string.group_chat_call)).performClick()
            waitFor { phones.all { it.groupCalls.groupCallState.value?.status == GroupCallStatus.RINGING } }
            phones.forEach { GroupCallViewModel(it.groupCalls, it.database.groupDao(), it.crypto, SavedStateHandle(mapOf("groupId" to group.id))).joinCall() }

            // Each one's microphone is played at the other two.
            val heard = listOf(anaCalls.groupCallManager to ana.getPublicKeyString()) + phones.map { it.groupCalls to it.key }
            waitFor { heard.all { (calls, me) -> heard.all { (_, key) -> key == me || calls.audio.lastHeard.containsKey(key) } } }

            // Ana mutes: Bob hears Carol on, and nothing more of Ana once her frames on the way are in.
            compose.onNodeWithContentDescription(text(R.string.group_call_mute)).performClick()
            val atBob = bobPhone.groupCalls.audio.lastHeard
            fun carolHeardAfter(time: Long) = waitFor { atBob.getValue(phones[1].key) > time + 2_000 }
            carolHeardAfter(System.currentTimeMillis())
            val anaLastHeard = atBob.getValue(ana.getPublicKeyString())
            carolHeardAfter(System.currentTimeMillis())
            assertEquals(anaLastHeard, atBob.getValue(ana.getPublicKeyString()))
        } finally {
            anaCalls.groupCallManager.leaveGroupCall()
            phones[1].stop()
        }
    }
}
