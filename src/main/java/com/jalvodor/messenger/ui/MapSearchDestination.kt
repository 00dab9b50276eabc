/*
 * Shows the map search screen with the MapViewModel scoped to the map route's back stack entry;
 * both back and choosing a point of interest pop this entry off the stack.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.ui.screens.MapSearchScreen
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

internal class MapSearchDestination(
    private val navController: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // Reuse the map screen's ViewModel instance
        val mapEntry = remember(navController) {
            // Throws if the map route is not on the back stack, so search must be opened from the
            // map screen.
            navController.getBackStackEntry("map?lat={lat}&lon={lon}&name={name}")
        }
        val sharedMapVM: MapViewModel = hiltViewModel(mapEntry)
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        // The selected MapPOI is discarded here, and selecting one just pops this entry, the same
        // as back.
        val onPoiSelected: (MapPOI) -> Unit = remember(navController) {
            { _ ->
                navController.popBackStack()
            }
        }
        MapSearchScreen(
            onBack = onBack,
            onPOISelected = onPoiSelected,
            viewModel = sharedMapVM,
        )
    }
}
