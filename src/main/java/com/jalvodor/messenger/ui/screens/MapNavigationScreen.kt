package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapRoute
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * Turn-by-turn view of the active route: the current step large, the route's steps below, and
 * buttons to go to the next step or stop.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MapNavigationScreen(
    onBack: () -> Unit,
    vm: MapViewModel = hiltViewModel()
) {
    val route by vm.activeRoute.collectAsState()
    val currentIndex by vm.currentManeuverIndex.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.maps_nav_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(R.string.maps_back))
                    }
                }
            )
        }
    ) { padding ->
        val current = route
        if (current == null || current.maneuvers.isEmpty()) {
            Text(
                stringResource(R.string.maps_nav_no_route),
                modifier = Modifier.padding(padding).padding(24.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                val maneuver = current.maneuvers[currentIndex.coerceIn(0, current.maneuvers.size - 1)]
                Column(modifier = Modifier.fillMaxWidth().background(OSHIPurple).padding(24.dp)) {
                    Text(maneuver.instruction, style = MaterialTheme.typography.headlineSmall, color = Color.White, fontWeight = FontWeight.Bold)
                    if (maneuver.distance > 0) {
                        Text(
                            stringResource(R.string.maps_nav_step_distance, formatStepDistance(maneuver.distance)),
                            style = MaterialTheme.typography.bodyLarge,
                            color = Color.White
                        )
                    }
                }
                Text(
                    stringResource(R.string.maps_route_summary, current.distanceFormatted, current.durationFormatted),
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(16.dp)
                )
                LazyColumn(modifier = Modifier.weight(1f)) {
                    itemsIndexed(current.maneuvers) { index, step ->
                        Text(
                            step.instruction,
                            style = MaterialTheme.typography.bodyMedium,
                            fontWeight = if (index == currentIndex) FontWeight.Bold else FontWeight.Normal,
                            color = if (index < currentIndex) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)
                        )
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(onClick = {
                        vm.stopNavigation()
                        onBack()
                    }, modifier = Modifier.weight(1f)) { Text(stringResource(R.string.maps_nav_stop), color = OSHIRed) }
                    Button(
                        onClick = { vm.nextManeuver() },
                        enabled = currentIndex < current.maneuvers.size - 1,
                        colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple),
                        modifier = Modifier.weight(1f)
                    ) { Text(stringResource(R.string.maps_nav_next)) }
                }
            }
        }
    }
}

/** A step's length the way MapRoute shows a route's: metres below 1 km, else km. */
private fun formatStepDistance(meters: Double): String = MapRoute(distance = meters).distanceFormatted
