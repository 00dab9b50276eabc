/*
 * Adapts the navigation controller into the scheduled-message screen's single callback, so leaving
 * the screen just removes the top back-stack entry.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.ScheduledMessageScreen

/**
 * Wiring for the scheduled-message destination.
 *
 * Shows [ScheduledMessageScreen] with a back callback that pops the navigation stack.
 */
class ScheduledMessageDestination(private val navController: NavHostController) {

    /** Renders the scheduled-message screen. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Remembered keyed on navController so the same lambda survives recompositions;
        // popBackStack's Boolean result is discarded.
        ScheduledMessageScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
