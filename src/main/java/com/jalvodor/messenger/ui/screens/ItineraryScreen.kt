/*
 * Shows the route planning screen. It collects the view model's selected place, user location,
 * active route and route mode as state, and keeps the form in remembered MutableState holders.
 * Those holders are shared with the origin and destination card (ItineraryColumnContent) and with
 * calculateRoute. A mode change is stored on the view model and then a new route is requested. The
 * result comes back through activeRoute, which also clears the progress flag and drives the
 * summary and the step list.
 */
package com.jalvodor.messenger.ui.screens

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.RouteMode
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * Route planning: origin (the user's location unless another is chosen) and destination (the
 * place selected on the map, if any), transport mode, and the route found with its steps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ItineraryScreen(
    onBack: () -> Unit,
    onNavigate: () -> Unit,
    mapViewModel: MapViewModel = hiltViewModel()
) {
    // This scope belongs to the composition and is handed to the card content, which needs it to
    // launch address lookups.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Each collected flow triggers recomposition whenever the view model emits a new value.
    val selectedPOI = mapViewModel.selectedPOI.collectAsState()
    val userLocation: State<Location?> = mapViewModel.userLocation.collectAsState()
    val activeRoute = mapViewModel.activeRoute.collectAsState()
    val routeMode = mapViewModel.routeMode.collectAsState()

    // The screen starts with an empty origin field in GPS mode, so routes begin at the user's
    // location until another origin is picked.
    val originText = remember { mutableStateOf("") }
    val originUsingGPS = remember { mutableStateOf(true) }
    val showOriginSuggestions = remember { mutableStateOf(false) }
    val originSuggestions = remember { mutableStateOf<List<GeoSuggestion>>(emptyList()) }
    // The origin coordinates stay null until a suggestion is chosen.
    val originLat = remember { mutableStateOf<Double?>(null) }
    val originLon = remember { mutableStateOf<Double?>(null) }
    // The destination is seeded from selectedPOI at first composition only. remember has no key,
    // so a later change of selected place does not overwrite it.
    val destText = remember { mutableStateOf(selectedPOI.value?.name ?: "") }
    // Without a selected place the destination is null, and calculateRoute returns early until one
    // is chosen.
    val destLat: MutableState<Double?> = remember { mutableStateOf(selectedPOI.value?.lat) }
    val destLon: MutableState<Double?> = remember { mutableStateOf(selectedPOI.value?.lon) }
    val showDestSuggestions = remember { mutableStateOf(false) }
    val destSuggestions = remember { mutableStateOf<List<GeoSuggestion>>(emptyList()) }
    val isCalculating = remember { mutableStateOf(false) }

    // The card content is built once per view model. Every form holder it receives is itself
    // remembered, so it keeps working on the same holders across recompositions.
    val columnContent = remember(mapViewModel) {
        ItineraryColumnContent(
            scope, context, originText, originUsingGPS, showOriginSuggestions, originSuggestions,
            userLocation, mapViewModel, originLat, originLon, destLat, destLon, isCalculating,
            destText, showDestSuggestions, destSuggestions,
        )
    }

    // A new route (or none) ends the calculation that asked for it.
    LaunchedEffect(activeRoute.value) { isCalculating.value = false }

    // The top bar's back button only calls onBack and does not change any form state.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.maps_itinerary)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.maps_back))
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                // Draws the remembered card content inside the card.
                with(columnContent) { invoke() }
            }

            Row(
                modifier = Modifier.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip whose mode equals the view model's routeMode is shown as selected. A
                // click stores the mode first and then calls calculateRoute. If either end is
                // missing, only the mode changes.
                listOf(
                    RouteMode.DRIVING to R.string.maps_mode_driving,
                    RouteMode.WALKING to R.string.maps_mode_walking,
                    RouteMode.CYCLING to R.string.maps_mode_cycling,
                ).forEach { (mode, label) ->
                    FilterChip(
                        selected = routeMode.value == mode,
                        onClick = {
                            mapViewModel.setRouteMode(mode)
                            calculateRoute(
                                mapViewModel, originUsingGPS, userLocation, originLat, originLon,
                                destLat, destLon, isCalculating
                            )
                        },
                        label = { Text(stringResource(label)) }
                    )
                }
            }

            // The bar stays visible from the time calculateRoute raises the flag until activeRoute
            // takes a new value.
            if (isCalculating.value) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    color = OSHIPurple
                )
            }

            // The summary and the step list appear only while a route exists. A null route hides
            // both.
            activeRoute.value?.let { route ->
                Row(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    // The summary string is filled with the route's preformatted distance and
                    // duration.
                    Text(
                        stringResource(R.string.maps_route_summary, route.distanceFormatted, route.durationFormatted),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // The view model starts navigation before onNavigate leaves this screen.
                    Button(
                        onClick = {
                            mapViewModel.startNavigation()
                            onNavigate()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple)
                    ) { Text(stringResource(R.string.maps_start_navigation)) }
                }
                // The list shows one padded text line per maneuver instruction, in the route's
                // order.
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    items(route.maneuvers) { maneuver ->
                        Text(
                            maneuver.instruction,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                        )
                    }
                }
            }
        }
    }
}
