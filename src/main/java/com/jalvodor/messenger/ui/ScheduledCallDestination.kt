/*
 * Shows the scheduled calls screen with a back action that pops the navigation stack; the class is
 * the composable lambda a navigation host calls, and it forwards to the content extension.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.ScheduledCallScreen

@Composable
internal fun ScheduledCallDestination.content(scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
    // The lambda is recreated only if navController changes, and the Boolean from popBackStack is
    // discarded.
    val goBackFromScheduledCall: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ScheduledCallScreen(onBack = goBackFromScheduledCall)
}

/** Destination of the scheduled calls route; [content] draws it. */
internal class ScheduledCallDestination(
    val navController: androidx.navigation.NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = content(scope, backStackEntry)
}
