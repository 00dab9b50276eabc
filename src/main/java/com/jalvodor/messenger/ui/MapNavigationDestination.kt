/*
 * Shows the map navigation screen with the MapViewModel scoped to the map route's back stack
 * entry, and closes it by popping this entry off the stack.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.MapNavigationScreen
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

internal class MapNavigationDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Reuse the map screen's ViewModel instance
        val mapEntry = remember(navController) {
            // Navigation throws if no entry with this route is on the back stack, so this
            // destination must be reached from the map route.
            navController.getBackStackEntry("map?lat={lat}&lon={lon}&name={name}")
        }
        val sharedMapVM: MapViewModel = hiltViewModel(mapEntry)
        // Remembered so every recomposition passes the screen the same lambda.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        MapNavigationScreen(
            onBack = onBack,
            vm = sharedMapVM,
        )
    }
}
