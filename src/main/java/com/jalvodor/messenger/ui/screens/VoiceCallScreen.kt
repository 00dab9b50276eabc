/*
 * VoiceCallScreen is a thin wrapper that passes isVideoCall = false to OneToOneCallScreen, the
 * body both call screens share. That body keeps a saveable callUnderWay flag. The flag starts true
 * if the call has already left IDLE, turns true as soon as callState does, and is never set back
 * to false. So once CallScreen is shown it stays, and it handles the end of the call itself. Until
 * then the body shows either a placing-call spinner or a not-under-way message, chosen by
 * placeCall. System back always goes to onBackClick, which leaves the call running.
 */
package com.jalvodor.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.ui.viewmodel.CallViewModel
import com.jalvodor.messenger.ui.viewmodel.VoiceCallViewModel

/**
 * Voice call with one contact.
 *
 * @param contactPublicKeyBase64 The contact's public key
 * @param isAlreadyActive True when the screen was opened to place the call (it is placed unless
 * one is already under way); false when it shows a call that is already ringing here
 * @param onBackClick Leaves the screen; the call goes on
 * @param onCallEnded Called once the call has ended
 * @param onSwitchMode Switches the call to video (the call screen's Video control); null offers no
 * switch
 */
@Composable
fun VoiceCallScreen(
    contactPublicKeyBase64: String,
    isAlreadyActive: Boolean = false,
    onBackClick: () -> Unit,
    onCallEnded: () -> Unit,
    onSwitchMode: (() -> Unit)? = null,
    viewModel: VoiceCallViewModel = hiltViewModel()
) {
    // isAlreadyActive is passed on as placeCall, so true here means "place the call", not "a call
    // is already running".
    OneToOneCallScreen(
        publicKey = contactPublicKeyBase64,
        isVideoCall = false,
        placeCall = isAlreadyActive,
        onBackClick = onBackClick,
        onCallEnded = onCallEnded,
        onSwitchMode = onSwitchMode,
        viewModel = viewModel
    )
}

/**
 * Body shared by the voice and video call screens: places the call when asked, and shows
 * [CallScreen] once the call is under way, which reports its end through [onCallEnded] and offers
 * [onSwitchMode] as its Video control. [overlay] is drawn above it (the video call's picture).
 */
@Composable
internal fun OneToOneCallScreen(
    publicKey: String,
    isVideoCall: Boolean,
    placeCall: Boolean,
    onBackClick: () -> Unit,
    onCallEnded: () -> Unit,
    onSwitchMode: (() -> Unit)?,
    viewModel: CallViewModel,
    overlay: @Composable () -> Unit = {}
) {
    // This is the single source for both the start check and the callUnderWay flag below.
    val callState by viewModel.callState.collectAsState()
    // CallScreen leaves as soon as it sees IDLE, so it is shown only after the call has left IDLE.
    var callUnderWay by rememberSaveable { mutableStateOf(callState != CallState.IDLE) }

    // While this body is composed, the system back action calls onBackClick instead of any default
    // back handling.
    BackHandler(onBack = onBackClick)

    // Keyed on publicKey, so this runs once per contact and not on each state change. It reads
    // callState at launch, so if a call is already off IDLE, no second call is started.
    LaunchedEffect(publicKey) {
        if (placeCall && callState == CallState.IDLE) {
            viewModel.startCall(publicKey, isVideoCall)
        }
    }
    // The flag is only ever set to true. When the call later returns to IDLE, CallScreen stays
    // composed, sees IDLE and ends through onCallEnded. Resetting the flag here would hide
    // CallScreen before it could report the end.
    LaunchedEffect(callState) {
        if (callState != CallState.IDLE) callUnderWay = true
    }

    if (callUnderWay) {
        // CallScreen and the overlay share one Box. The overlay is composed second, so it draws on
        // top.
        Box(Modifier.fillMaxSize()) {
            CallScreen(
                publicKey = publicKey,
                isVideoCall = isVideoCall,
                onEnd = onCallEnded,
                onSwitchMode = onSwitchMode,
                viewModel = viewModel
            )
            overlay()
        }
    } else {
        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // With placeCall set, the screen waits for startCall to move the state off IDLE.
            // Without it, nothing here will start a call, so a message is shown instead of a
            // spinner.
            if (placeCall) {
                CircularProgressIndicator()
                Spacer(Modifier.height(16.dp))
                Text(stringResource(R.string.call_placing), style = MaterialTheme.typography.titleMedium)
            } else {
                Text(stringResource(R.string.call_not_under_way), style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
