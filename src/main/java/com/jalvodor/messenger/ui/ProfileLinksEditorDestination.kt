/*
 * Shows the profile links editor screen, handing it a back action that pops this entry off the
 * navigation back stack.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.ProfileLinksEditorScreen

internal class ProfileLinksEditorDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Remembered per controller so recompositions keep passing the same lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        ProfileLinksEditorScreen(onBack = onBack)
    }
}
