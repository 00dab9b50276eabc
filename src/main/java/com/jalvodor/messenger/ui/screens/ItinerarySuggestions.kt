/*
 * Lists destination suggestions in an indented column, with one SuggestionRow per entry of
 * destSuggestions. Picking a row copies its title and coordinates into the caller-owned
 * destination state and hides the list. It then calls calculateRoute with the origin choice, the
 * user's location, the origin and destination coordinates and isCalculating. As an extension on
 * AnimatedVisibilityScope, it can only be called inside an AnimatedVisibility content block.
 */
package com.jalvodor.messenger.ui.screens

import android.location.Location
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * The column of destination search-result suggestions.
 * Each row sets the chosen place and immediately fires off route calculation.
 */
@Composable
fun AnimatedVisibilityScope.ItinerarySuggestions(
    destSuggestions: MutableState<List<GeoSuggestion>>,
    userLocation: State<Location?>,
    viewModel: MapViewModel,
    destText: MutableState<String>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    showDestSuggestions: MutableState<Boolean>,
    originUsingGPS: MutableState<Boolean>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    isCalculating: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(start = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Reading destSuggestions.value here makes a new list recompose the column, and an empty
        // list renders an empty column.
        destSuggestions.value.forEach { suggestion ->
            // Click handler cached per suggestion, location state and view model.
            val onSuggestionClick = remember(suggestion, userLocation, viewModel) {
                {
                    destText.value    = suggestion.title
                    destLat.value     = suggestion.lat
                    destLon.value      = suggestion.lon
                    showDestSuggestions.value = false

                    // The destination holders are set before calculateRoute is called, so the
                    // holders passed to it already carry the chosen place's coordinates.
                    calculateRoute(
                        viewModel, originUsingGPS, userLocation, originLat, originLon,
                        destLat, destLon, isCalculating
                    )
                }
            }
            SuggestionRow(suggestion, onSuggestionClick)
        }
    }
}
