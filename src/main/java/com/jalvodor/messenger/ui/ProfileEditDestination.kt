package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.jalvodor.messenger.ui.screens.ProfileEditScreen

@Composable
internal fun ProfileEditDestination.content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
    // Remembering on the controller keeps this callback stable across recompositions of the
    // destination.
    val goBack3: () -> Unit = remember(navController) { { navController.popBackStack() } }
    ProfileEditScreen(onBack = goBack3)
}
