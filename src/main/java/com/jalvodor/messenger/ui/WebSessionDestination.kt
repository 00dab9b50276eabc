/*
 * Shows WebSessionScreen as a navigation destination; its back callback pops the controller's back
 * stack, and the scope and entry arguments are ignored.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.WebSessionScreen

internal class WebSessionDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The remembered lambda is recreated only when a different navController is supplied.
        WebSessionScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
