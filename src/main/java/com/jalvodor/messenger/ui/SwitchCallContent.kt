package com.jalvodor.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.VideoCallScreen
import com.jalvodor.messenger.ui.screens.VoiceCallScreen

/**
 * A call under way that can switch mode: the call screen's Video control navigates to the other
 * call type; ending the call leaves.
 */
@Composable
fun SwitchCallContent(
    isVideo: Boolean,
    publicKey: String,
    navController: NavHostController,
    encodedKey: String,
) {
    val handleBack: () -> Unit
    val handleSwitch: () -> Unit

    // Voice and video branches mirror each other; only the screen shown and the switch target
    // differ.
    if (isVideo) {
        // Handle video mode
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        handleBack = back

        // Keyed on encodedKey as well, so the captured route string follows a change of contact.
        val switch: () -> Unit = remember(navController, encodedKey) {
            { navigateToVoiceCall(navController, encodedKey) }
        }
        handleSwitch = switch

        // The video screen gets no isAlreadyActive here, unlike the voice screen below, which
        // receives false.
        VideoCallScreen(
            contactPublicKeyBase64 = publicKey,
            onBackClick = handleBack,
            onCallEnded = handleBack,
            onSwitchMode = handleSwitch,
        )
    } else {
        // Handle voice mode
        val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
        handleBack = back

        val switch: () -> Unit = remember(navController, encodedKey) {
            { navigateToVideoCall(navController, encodedKey) }
        }
        handleSwitch = switch

        // isAlreadyActive is false, so the voice screen here is not treated as an already active
        // call.
        VoiceCallScreen(
            contactPublicKeyBase64 = publicKey,
            isAlreadyActive = false,
            onBackClick = handleBack,
            onCallEnded = handleBack,
            onSwitchMode = handleSwitch,
        )
    }
}

/** Navigate from video call to voice call. */
private fun navigateToVoiceCall(
    navController: NavHostController,
    encodedKey: String,
) {
    // Navigate to call/{encodedKey}/false
    navController.navigate("call/$encodedKey/false") {
        // Remove video route from back stack
        popUpTo("call/$encodedKey/true") { inclusive = true }
    }
}

/** Navigate from voice call to video call. */
private fun navigateToVideoCall(
    navController: NavHostController,
    encodedKey: String,
) {
    // Navigate to call/{encodedKey}/true
    navController.navigate("call/$encodedKey/true") {
        // Remove voice route from back stack
        popUpTo("call/$encodedKey/false") { inclusive = true }
    }
}
