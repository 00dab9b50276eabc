/*
 * Turns the call view model's state into navigation: IN_CALL replaces this route with the call
 * route, while ENDED or IDLE pops it. The accept buttons record the chosen mode in acceptedAsVideo
 * before asking the view model to accept, and the navigation step reads it back. The left flag
 * ensures only the first of these transitions navigates.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.ui.screens.IncomingCallOverlay
import com.jalvodor.messenger.ui.viewmodel.CallViewModel

/**
 * The incoming-call route: [IncomingCallOverlay] while the call from [publicKey] rings.
 *
 * Accepting answers the call; once it is connected the call goes on at the call route, as voice
 * or as video as the user chose ([isVideo], the caller's choice, when it was answered elsewhere),
 * in place of this entry. Declining, or the caller hanging up, leaves the screen.
 */
@Composable
fun IncomingCallScreen(
    navController: NavHostController,
    publicKey: String,
    isVideo: Boolean,
    viewModel: CallViewModel = hiltViewModel(),
) {
    val callState by viewModel.callState.collectAsState()
    // rememberSaveable keeps the choice across recreation; null means it was not answered here, so
    // the route falls back to isVideo.
    var acceptedAsVideo by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // The entry stays composed while it animates out, so it navigates once only.
    var left by remember { mutableStateOf(false) }

    // Keyed on callState, so it restarts with each new state value.
    LaunchedEffect(callState) {
        if (left) return@LaunchedEffect
        if (callState == CallState.IN_CALL) {
            left = true
            // Accepting as voice on a video call gives call/<encoded key>/false; the key goes
            // through encodeKeyForNav before it enters the path.
            navController.navigate("call/${encodeKeyForNav(publicKey)}/${acceptedAsVideo ?: isVideo}") {
                // Popping the incoming-call pattern inclusively removes this entry, so Back from
                // the call does not return to the ringing screen.
                popUpTo("incomingCall/{publicKey}/{isVideo}") { inclusive = true }
            }
        } else if (callState == CallState.ENDED || callState == CallState.IDLE) {
            left = true
            navController.popBackStack()
        }
    }

    IncomingCallOverlay(
        callState = viewModel.callState,
        currentCall = viewModel.currentCall,
        onAcceptVoice = {
            acceptedAsVideo = false
            viewModel.acceptCall()
        },
        onAcceptVideo = {
            acceptedAsVideo = true
            viewModel.acceptCall()
        },
        onDecline = { viewModel.declineCall() }
    ) {
        // Under the ringing UI: the answered call connecting.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}
