/*
 * Shows the profile edit screen, whose only input is a back action that pops the navigation stack;
 * invoke on the class forwards to the content extension.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.ProfileEditScreen

/**
 * The back stack entry is not read here, and no route argument is passed to the screen.
 */
@Composable
internal fun ProfileEditDestination.content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    val goBack3: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ProfileEditScreen(onBack = goBack3)
}

/** Destination of the profile edit route; [content] draws it. */
internal class ProfileEditDestination(
    val navController: androidx.navigation.NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) = content(scope, backStackEntry)
}
