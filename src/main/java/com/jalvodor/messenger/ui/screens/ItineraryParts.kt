/*
 * Holds the building blocks of the itinerary panel: fixed composable slots, a free-text address
 * lookup that yields GeoSuggestion lists, a route-request helper, and the origin field's controls.
 * None of the functions here owns state. The caller passes in MutableState holders, and the
 * composables write the origin fields before they call calculateRoute. calculateRoute reads those
 * same holders to decide whether both ends of the route are known. searchAddress does its network
 * work on the IO dispatcher and hands the results back on the caller's coroutine scope.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.location.Location
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.MapServers
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MapViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/** Fixed slot contents of the itinerary panel, built once. */
internal object ItineraryScreenSingletons {
    /** White centre of the green origin dot. */
    val originDot: @Composable () -> Unit = {
        Box(modifier = Modifier.fillMaxSize().padding(3.dp).background(Color.White, CircleShape))
    }
    val originPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.maps_itinerary_origin_hint))
    }
    val swapIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SwapVert, contentDescription = stringResource(R.string.maps_itinerary_swap), tint = OSHIPurple)
    }
    val destPlaceholder: @Composable () -> Unit = {
        Text(stringResource(R.string.maps_itinerary_dest_hint))
    }
}

/**
 * Looks [text] up with the geocoding server and hands the places found to [onResults] on the
 * caller's scope. Texts shorter than 3 characters give no suggestions; a failed lookup gives none
 * either.
 */
internal fun searchAddress(
    scope: CoroutineScope,
    context: Context,
    text: String,
    onResults: (List<GeoSuggestion>) -> Unit,
) {
    // The text is trimmed before it is measured, so "  ab " counts as 2 characters. In that case
    // onResults gets an empty list at once, with no coroutine launched, which clears any earlier
    // suggestions.
    if (text.trim().length < 3) {
        onResults(emptyList())
        return
    }
    // Every call that passes the length check starts its own request, and there is no debounce.
    // Overlapping lookups deliver their results in the order they finish. If the scope is
    // cancelled first, withContext throws on return and onResults is not called.
    scope.launch {
        val results = withContext(Dispatchers.IO) {
            try {
                // The trimmed text is URL-encoded as UTF-8, so spaces, commas and accents survive
                // in the query string. URLEncoder turns a space into '+'.
                val encoded = URLEncoder.encode(text.trim(), "UTF-8")
                // The request asks for JSON with address details and at most 6 results. The full
                // URL goes through MapServers.url before it is opened.
                val url = URL(MapServers.url("https://nominatim.openstreetmap.org/search?q=$encoded&format=json&addressdetails=1&limit=6"))
                val conn = url.openConnection() as HttpURLConnection
                // Each request identifies itself with the app's package name.
                conn.setRequestProperty("User-Agent", "${context.packageName}/1.0")
                // The connect and read limits are 10 seconds each. Hitting either one throws, and
                // the catch below turns that into an empty list.
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // disconnect sits in finally, so the connection is released even when reading
                // fails. An HTTP error status makes inputStream throw, and that also lands in the
                // catch.
                val body = try { conn.inputStream.bufferedReader().readText() } finally { conn.disconnect() }
                // The body must be a JSON array. An object or malformed text throws JSONException,
                // which the catch handles.
                val arr = JSONArray(body)
                List(arr.length()) { i ->
                    val obj = arr.getJSONObject(i)
                    // display_name is split on commas and each part is trimmed. For example,
                    // "Gare, Rue X, Paris" becomes ["Gare", "Rue X", "Paris"]. A missing
                    // display_name gives [""].
                    val parts = obj.optString("display_name", "").split(",").map { it.trim() }
                    // The title prefers "name" and falls back to the first display_name part. With
                    // name "" and the example above, the title is "Gare" and the subtitle is "Rue
                    // X, Paris". The subtitle always drops the first part, even when "name" is
                    // present. A missing lat or lon becomes 0.0.
                    val title = obj.optString("name", "").ifBlank { parts.firstOrNull() ?: "" }
                    GeoSuggestion(
                        title = title,
                        subtitle = parts.drop(1).joinToString(", "),
                        lat = obj.optDouble("lat", 0.0),
                        lon = obj.optDouble("lon", 0.0),
                    )
                }
            } catch (e: Exception) {
                // Network, HTTP and JSON failures all end up here. Only the message is logged, and
                // the caller gets an empty list, the same result as a search with no matches.
                Log.w("ItineraryScreen", "Address search failed: ${e.message}")
                emptyList()
            }
        }
        // This runs back on the scope's own dispatcher after the IO work has finished.
        onResults(results)
    }
}

/**
 * Asks the view model for a route when both ends are known: the origin is the user's location in
 * GPS mode, otherwise the chosen origin.
 */
internal fun calculateRoute(
    viewModel: MapViewModel,
    originUsingGPS: MutableState<Boolean>,
    userLocation: State<Location?>,
    originLat: MutableState<Double?>,
    originLon: MutableState<Double?>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    isCalculating: MutableState<Boolean>,
) {
    // In GPS mode both coordinates come from the same current location. They are null while no
    // location is known.
    val fromLat = if (originUsingGPS.value) userLocation.value?.latitude else originLat.value
    val fromLon = if (originUsingGPS.value) userLocation.value?.longitude else originLon.value
    val toLat = destLat.value
    val toLon = destLon.value
    // If any end is missing, the function returns without requesting anything and leaves
    // isCalculating unchanged, so no progress bar appears.
    if (fromLat == null || fromLon == null || toLat == null || toLon == null) return
    // The flag is raised before the request. ItineraryScreen clears it when activeRoute changes.
    isCalculating.value = true
    // The result arrives through the view model's activeRoute, not through a return value.
    viewModel.calculateRouteFromTo(fromLat, fromLon, toLat, toLon)
}

/** "Use my location" button of the origin field: switches the origin back to GPS. */
@Composable
fun OriginTrailingIcon(
    userLocationState: State<Location?>,
    viewModel: MapViewModel,
    originUsingGPSState: MutableState<Boolean>,
    originTextState: MutableState<String>,
    originLatState: MutableState<Double?>,
    originLonState: MutableState<Double?>,
    showOriginSuggestionsState: MutableState<Boolean>,
    destLatState: MutableState<Double?>,
    destLonState: MutableState<Double?>,
    isCalculatingState: MutableState<Boolean>,
) {
    // The button appears only while the origin is a chosen place. In GPS mode nothing is drawn.
    if (!originUsingGPSState.value) {
        // The click lambda is kept across recompositions and rebuilt only when userLocationState
        // or viewModel changes.
        IconButton(
            onClick = remember(userLocationState, viewModel) {
                {
                    // GPS mode is switched on and the typed origin and its coordinates are
                    // cleared, so the field is empty and stale coordinates cannot be used.
                    originUsingGPSState.value = true
                    originTextState.value = ""
                    originLatState.value = null
                    originLonState.value = null
                    showOriginSuggestionsState.value = false
                    // calculateRoute runs straight after the location request and reads whatever
                    // userLocation holds at that moment. If no location is known yet, it returns
                    // without requesting a route.
                    viewModel.requestUserLocation()
                    calculateRoute(
                        viewModel, originUsingGPSState, userLocationState, originLatState, originLonState,
                        destLatState, destLonState, isCalculatingState
                    )
                }
            },
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                Icons.Default.MyLocation,
                contentDescription = stringResource(R.string.maps_itinerary_use_location),
                tint = OSHIGreen,
                modifier = Modifier.size(18.dp)
            )
        }
    }
}

/**
 * The origin's suggestions; picking one makes it the origin (no longer GPS) and computes the route.
 */
@Composable
fun OriginSuggestionsList(
    originSuggestionsState: MutableState<List<GeoSuggestion>>,
    userLocationState: State<Location?>,
    viewModel: MapViewModel,
    originTextState: MutableState<String>,
    originLatState: MutableState<Double?>,
    originLonState: MutableState<Double?>,
    originUsingGPSState: MutableState<Boolean>,
    showOriginSuggestionsState: MutableState<Boolean>,
    destLatState: MutableState<Double?>,
    destLonState: MutableState<Double?>,
    isCalculatingState: MutableState<Boolean>,
) {
    // The 24dp start padding indents the list.
    Column(modifier = Modifier.padding(start = 24.dp), verticalArrangement = Arrangement.Top) {
        // One row is drawn per suggestion, in list order. An empty list draws nothing.
        originSuggestionsState.value.forEach { suggestion ->
            val onSuggestionClick = remember(suggestion, userLocationState, viewModel) {
                {
                    // The field shows the suggestion's title and its coordinates become the
                    // origin. GPS mode is turned off before calculateRoute runs, so the route is
                    // built from these coordinates and not from the user's location.
                    originTextState.value = suggestion.title
                    originLatState.value = suggestion.lat
                    originLonState.value = suggestion.lon
                    originUsingGPSState.value = false
                    // The list is hidden once a choice is made.
                    showOriginSuggestionsState.value = false
                    calculateRoute(
                        viewModel, originUsingGPSState, userLocationState, originLatState, originLonState,
                        destLatState, destLonState, isCalculatingState
                    )
                }
            }
            SuggestionRow(suggestion, onSuggestionClick)
        }
    }
}

/** One place suggestion: its name and where it is. */
@Composable
fun SuggestionRow(suggestion: GeoSuggestion, onSuggestionClick: () -> Unit) {
    // The row is clickable before the padding is applied, so the touch area includes the vertical
    // padding.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onSuggestionClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative and has no content description.
        Icon(Icons.Default.Place, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(8.dp))
        Column {
            Text(suggestion.title, style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle is drawn only when it is not blank, for example when display_name had a
            // single part.
            if (suggestion.subtitle.isNotBlank()) {
                Text(
                    suggestion.subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
