/*
 * Two small parts of the map search screen. One is a back button that clears the view model's
 * search before it calls the caller's click handler. The other is a label that marks a point as
 * online or offline from its region id.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/** Back arrow of the search screen; leaving drops the search so the map shows no stale results. */
@Composable
fun BackNavigationIcon(viewModel: MapViewModel, onClick: () -> Unit) {
    // clearSearch runs before onClick, so the search is already cleared when the caller navigates
    // away.
    IconButton(onClick = {
        viewModel.clearSearch()
        onClick()
    }) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.maps_back))
    }
}

/** Badge telling whether a result comes from the downloaded maps or from the online search. */
@Composable
fun POIStatus(poi: MapPOI) {
    // Only the exact region id "online" counts as online; every other value, including an empty
    // one, gets the offline label.
    Text(
        stringResource(if (poi.regionId == "online") R.string.maps_poi_online else R.string.maps_poi_offline),
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
    )
}
