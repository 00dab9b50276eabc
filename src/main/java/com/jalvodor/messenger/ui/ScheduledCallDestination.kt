package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.ScheduledCallScreen

@Composable
internal fun ScheduledCallDestination.content(scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
    // Keyed on the controller, so the same callback instance survives recomposition until the
    // controller changes.
    val goBackFromScheduledCall: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ScheduledCallScreen(onBack = goBackFromScheduledCall)
}
