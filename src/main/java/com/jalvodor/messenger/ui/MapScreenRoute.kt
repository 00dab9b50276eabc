/*
 * Shows the map destination: optional coordinates from the back-stack arguments become a POI
 * selected in the MapViewModel, and contact details held in shared MutableState holders are passed
 * to MapScreen. A LaunchedEffect keyed on the coordinates performs the selection and then resets
 * the holders. The buttons on MapScreen navigate to other routes.
 */
package com.jalvodor.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.POICategory
import com.jalvodor.messenger.ui.screens.MapScreen
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * The MutableState holders belong to the caller; this route reads them and resets them to null or
 * false.
 */
class MapScreenRoute(
    private val navController: NavHostController,
    private val pendingContactName: MutableState<String?>,
    private val pendingContactPicture: MutableState<ByteArray?>,
    private val pendingIsLive: MutableState<Boolean>,
    private val pendingSessionId: MutableState<String?>,
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // hiltViewModel() scopes the ViewModel to the current back-stack entry, so the selected
        // POI stays with this destination.
        val mapVM: MapViewModel = hiltViewModel()
        // Optional lat/lon/name arguments select a location POI on the map.
        val lat = backStackEntry.arguments?.getString("lat")?.toDoubleOrNull()
        val lon = backStackEntry.arguments?.getString("lon")?.toDoubleOrNull()
        // A blank name becomes null, so the POI falls back to "Shared Location" with an empty
        // description.
        val name = backStackEntry.arguments?.getString("name")?.takeIf { it.isNotBlank() }
        // Reading through delegates makes composition observe the holders, so MapScreen recomposes
        // with null values once the effect resets them.
        val cName by pendingContactName
        val cPicture by pendingContactPicture
        val cIsLive by pendingIsLive
        val cSessionId by pendingSessionId

        // The effect reruns only when lat or lon changes; a change to name alone does not
        // reselect. The reset runs even when no coordinates are given.
        LaunchedEffect(lat, lon) {
            if (lat != null && lon != null) {
                // The id comes from the coordinates, so lat 48.1 and lon 11.5 give
                // "location_48.1_11.5".
                mapVM.selectPOI(
                    MapPOI(
                        id = "location_${lat}_${lon}",
                        name = name ?: "Shared Location",
                        category = POICategory.OTHER,
                        lat = lat, lon = lon, description = name ?: "", source = "chat",
                    ),
                )
            }
            // The pending contact values are consumed once, then cleared.
            pendingContactName.value = null
            pendingContactPicture.value = null
            // The live flag is a non-null Boolean, so it resets to false.
            pendingIsLive.value = false
            pendingSessionId.value = null
        }

        // The raw lat and lon are passed on as well, and each callback pushes its route onto the
        // back stack.
        MapScreen(
            onMapSearch = { navController.navigate("mapSearch") },
            onMapRegions = { navController.navigate("mapRegions") },
            onMapNavigation = { navController.navigate("mapNavigation") },
            onItinerary = { navController.navigate("itinerary") },
            onAiChat = { navController.navigate("aiChat") },
            viewModel = mapVM,
            pendingContactName = cName,
            pendingContactPicture = cPicture,
            pendingLat = lat,
            pendingLon = lon,
            pendingIsLive = cIsLive,
            pendingSessionId = cSessionId,
        )
    }
}
