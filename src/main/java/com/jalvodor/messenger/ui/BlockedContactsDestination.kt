/*
 * Renders the blocked-contacts screen as a navigation destination, with its back action popping
 * the host's back stack.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.screens.BlockedContactsScreen

internal class BlockedContactsDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Keyed on navController, the remembered lambda stays the same across recompositions and
        // is rebuilt only if the controller changes.
        BlockedContactsScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
