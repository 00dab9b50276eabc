/*
 * Shows the map region download screen, whose only input is a back action that pops this entry off
 * the back stack.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.MapRegionDownloadScreen

internal class MapRegionDownloadDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Remembered per controller so the lambda stays stable across recompositions.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        MapRegionDownloadScreen(onBack = onBack)
    }
}
