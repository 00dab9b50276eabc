package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.GroupCallScreen

/**
 * Wiring for the group-call destination.
 *
 * Reads the group id from [NavBackStackEntry.arguments] (empty when missing) and passes a
 * back callback that pops the navigation stack.
 */
class GroupCallDestination(private val navController: NavHostController) {

    /** Extracts the group id argument and shows the call screen for it. */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        GroupCallScreen(
            groupId = backStackEntry.arguments?.getString("groupId").orEmpty(),
            onBack = remember(navController) { { navController.popBackStack() } },
        )
    }
}
