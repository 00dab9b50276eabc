/*
 * Shows the itinerary screen with the MapViewModel owned by the map route's back stack entry
 * rather than its own, so both screens share one view model's state; back pops the stack and
 * forward opens the navigation route.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.jalvodor.messenger.ui.screens.ItineraryScreen
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * Composable destination for the map/itinerary screen.
 */
internal class MapScreenDestination(
    private val navController: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        p1: AnimatedContentScope,
        p2: NavBackStackEntry
    ) {
        // Shares the MapViewModel scoped to the map destination's back stack entry
        val mapEntry = remember(navController) {
            // The string must match the map route pattern exactly, and getBackStackEntry throws if
            // no such entry is on the stack, so this screen must be reached after the map.
            navController.getBackStackEntry("map?lat={lat}&lon={lon}&name={name}")
        }
        val sharedMapVM: MapViewModel = hiltViewModel(mapEntry)
        ItineraryScreen(
            onBack = { navController.popBackStack() },
            onNavigate = { navController.navigate("mapNavigation") },
            mapViewModel = sharedMapVM
        )
    }
}
