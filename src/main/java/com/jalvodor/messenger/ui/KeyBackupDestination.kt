/*
 * Shows the key backup screen with a back action that pops the navigation stack; the class is the
 * composable lambda a navigation host calls, and invoke forwards to the content extension.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.KeyBackupScreen

@Composable
internal fun KeyBackupDestination.content(scope: AnimatedContentScope, @Suppress("UNUSED_PARAMETER") backStackEntry: NavBackStackEntry) {
    // Remembered per controller, so recomposition hands the screen the same callback instance.
    val goBack5: () -> Unit = remember(navController) { { navController.popBackStack() } }
    KeyBackupScreen(onBack = goBack5)
}

/** Destination of the key backup route; [content] draws it. */
internal class KeyBackupDestination(
    val navController: androidx.navigation.NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = content(scope, backStackEntry)
}
