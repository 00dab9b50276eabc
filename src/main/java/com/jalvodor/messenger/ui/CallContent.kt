package com.jalvodor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.VideoCallScreen
import com.jalvodor.messenger.ui.screens.VoiceCallScreen

/**
 * Call operation route with options either voice or video.
 *
 * @param isVideo True for video call, False for voice call
 * @param publicKey Peer public key
 * @param navController Navigation controller for navigation
 */
@Composable
fun CallContent(
    isVideo: Boolean,
    publicKey: String,
    navController: NavHostController,
) {
    // Both branches pass isAlreadyActive = true; ending or backing out only pops this entry, with
    // no mode switch.
    if (isVideo) {
        val handleBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // Kept separate from handleBack although both pop the back stack, so ending and backing
        // out can diverge.
        val handleVideoCallEnded: () -> Unit =
            remember(navController) {
                { navController.popBackStack() }
            }

        VideoCallScreen(
            contactPublicKeyBase64 = publicKey,
            isAlreadyActive = true,
            onBackClick = handleBack,
            onCallEnded = handleVideoCallEnded,
        )
    } else {
        val handleBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        val handleVoiceCallEnded: () -> Unit =
            remember(navController) {
                { navController.popBackStack() }
            }

        VoiceCallScreen(
            contactPublicKeyBase64 = publicKey,
            isAlreadyActive = true,
            onBackClick = handleBack,
            onCallEnded = handleVoiceCallEnded,
        )
    }
}
