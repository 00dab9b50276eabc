package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/**
 * Route for an already active call.
 * Delegates permission handling to the reusable [CallPermissionGate] component.
 */
@Composable
fun CallRoute(
    scope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // Route arguments: the decoded contact public key and the video mode flag.
    val publicKey: String =
        decodeKeyFromNav(
            backStackEntry.arguments?.getString("publicKey")
                .orEmpty()
        )

    // A missing flag gives voice; any text other than "true", ignoring case, also gives voice.
    val isVideo: Boolean =
        backStackEntry.arguments?.getString("isVideo")
            ?.toBoolean()
            ?: false

    // Back handler for screen navigation
    val handleBack: () -> Unit = remember(navController) { { navController.popBackStack() } }

    // The call content is composed only through the gate, which also receives the video flag and
    // the back handler.
    CallPermissionGate(
        showVideoControls = isVideo,
        onBack = handleBack
    ) {
        // The raw route key is not passed on, so this content has no way to build a switch route.
        CallContent(
            isVideo = isVideo,
            publicKey = publicKey,
            navController = navController,
        )
    }
}
