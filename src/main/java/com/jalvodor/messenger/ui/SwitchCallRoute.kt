/*
 * Reads the publicKey and isVideo route arguments, decodes the key and encodes it again, then
 * shows SwitchCallContent inside CallPermissionGate, whose video controls follow the parsed mode.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Call route that can switch between voice and video.
 * Delegates permission handling to [CallPermissionGate].
 */
@Composable
fun SwitchCallRoute(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    val publicKey: String
    val isVideo: Boolean
    val encodedKey: String
    val handleBack: () -> Unit

    // Extract values into vars
    val arg1 = backStackEntry.arguments?.getString("publicKey").orEmpty()
    val decodedKey = decodeKeyFromNav(arg1)
    publicKey = decodedKey

    val arg2 = backStackEntry.arguments?.getString("isVideo").orEmpty()
    // Only text equal to "true", ignoring case, gives video; a missing argument becomes an empty
    // string and so means voice.
    val parsedIsVideo = arg2.toBoolean()
    isVideo = parsedIsVideo

    // SwitchCallContent builds the sibling routes call/{key}/true and call/{key}/false from this
    // value, including the popUpTo target that removes the current call from the back stack.
    val encoded = encodeKeyForNav(decodedKey)
    encodedKey = encoded

    // Keyed on navController, the same back lambda is kept across recompositions.
    val back: () -> Unit = remember(navController) { { navController.popBackStack() } }
    handleBack = back

    // Call the gate composable
    CallPermissionGate(
        showVideoControls = isVideo,
        onBack = handleBack,
    ) {
        SwitchCallContent(
            isVideo = isVideo,
            publicKey = decodedKey,
            navController = navController,
            encodedKey = encoded,
        )
    }
}
