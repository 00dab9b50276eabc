/*
 * Builds the itinerary panel: an origin text field, a swap button, and a destination text field,
 * each followed by its own list of address suggestions. Every value it shows or changes lives in
 * MutableState holders passed in from outside. This class reads and writes those holders through
 * delegates and hands the same holders to OriginTrailingIcon, OriginSuggestionsList,
 * ItineraryClearDestButton and ItinerarySuggestions, so they all share one copy of the itinerary
 * state. Typing in either field sends the text to searchAddress, and the swap button exchanges the
 * two endpoints before calling calculateRoute when both latitudes are set.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.location.Location
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Divider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MapViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own; each constructor argument is a holder owned by the caller, and writes
 * made here are seen by every other composable given the same holder.
 */
internal class ItineraryColumnContent(
        private val scope: CoroutineScope,
        private val context: Context,
        private val originTextState: MutableState<String>,
        private val originUsingGPSState: MutableState<Boolean>,
        private val showOriginSuggestionsState: MutableState<Boolean>,
        private val originSuggestionsState: MutableState<List<GeoSuggestion>>,
        private val userLocationState: State<Location?>,
        private val viewModel: MapViewModel,
        private val originLatState: MutableState<Double?>,
        private val originLonState: MutableState<Double?>,
        private val destLatState: MutableState<Double?>,
        private val destLonState: MutableState<Double?>,
        private val isCalculatingState: MutableState<Boolean>,
        private val destTextState: MutableState<String>,
        private val showDestSuggestionsState: MutableState<Boolean>,
        private val destSuggestionsState: MutableState<List<GeoSuggestion>>,
) {
    /**
     * A member extension on ColumnScope, so a caller needs both this instance and a ColumnScope
     * receiver in scope to call it; the body emits its own nested Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Delegated locals read through each holder's value, so composing here subscribes to those
        // states, and assignments write straight back to the shared holders.
        var originText by originTextState
        var originUsingGPS by originUsingGPSState
        var showOriginSuggestions by showOriginSuggestionsState
        var originSuggestions by originSuggestionsState
        // The only read-only holder; the device location is consumed here but never assigned.
        val userLocation by userLocationState
        var originLat by originLatState
        var originLon by originLonState
        var destLat by destLatState
        var destLon by destLonState
        var destText by destTextState
        var showDestSuggestions by showDestSuggestionsState
        var destSuggestions by destSuggestionsState
        Column(
                modifier = Modifier.padding(12.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Top
        ) {
            // ── Origin ──
            androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
            ) {
                // Green dot
                androidx.compose.material3.Surface(
                        shape = CircleShape,
                        color = OSHIGreen,
                        modifier = Modifier.size(12.dp),
                        content = ItineraryScreenSingletons.originDot
                )

                // Puts a 12dp gap between the 12dp green dot and the origin field.
                Spacer(Modifier.width(12.dp))

                // Each edit stores the text and clears originUsingGPS, because typed text no
                // longer stands for the current location. It then reopens the suggestion list and
                // passes the scope, context and text to searchAddress, whose callback replaces the
                // whole suggestion list.
                OutlinedTextField(
                        value = originText,
                        onValueChange = { newText ->
                            originText = newText
                            originUsingGPS = false
                            showOriginSuggestions = true
                            searchAddress(scope, context, newText) { originSuggestions = it }
                        },
                        placeholder = ItineraryScreenSingletons.originPlaceholder,
                        trailingIcon = {
                            OriginTrailingIcon(
                                    userLocationState = userLocationState,
                                    viewModel = viewModel,
                                    originUsingGPSState = originUsingGPSState,
                                    originTextState = originTextState,
                                    originLatState = originLatState,
                                    originLonState = originLonState,
                                    showOriginSuggestionsState = showOriginSuggestionsState,
                                    destLatState = destLatState,
                                    destLonState = destLonState,
                                    isCalculatingState = isCalculatingState
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors =
                                OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = OSHIPurple,
                                        unfocusedBorderColor = Color.Transparent
                                ),
                        modifier = Modifier.weight(1f)
                )
            }

            // ── Origin Suggestions ──
            AnimatedVisibility(
                    visible = showOriginSuggestions && originSuggestions.isNotEmpty()
            ) {
                // Receives the holders rather than their values, so picking a suggestion can write
                // the origin text, coordinates and flags directly. The list is drawn only while
                // showOriginSuggestions is true and the list is non-empty, so a search that
                // returns nothing keeps it hidden.
                OriginSuggestionsList(
                        originSuggestionsState = originSuggestionsState,
                        userLocationState = userLocationState,
                        viewModel = viewModel,
                        originTextState = originTextState,
                        originLatState = originLatState,
                        originLonState = originLonState,
                        originUsingGPSState = originUsingGPSState,
                        showOriginSuggestionsState = showOriginSuggestionsState,
                        destLatState = destLatState,
                        destLonState = destLonState,
                        isCalculatingState = isCalculatingState
                )
            }

            // ── Swap button ──
            androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
            ) {
                // Both dividers have weight 1f, so they split the leftover width evenly and keep
                // the 36dp button centred in the row.
                Divider(modifier = Modifier.weight(1f))

                // The lambda is remembered with userLocationState and viewModel as keys. Because
                // it reads the delegated locals when it runs, each click still sees the current
                // text, coordinates and GPS flag, not the values from the composition that created
                // it.
                val onLocateClick: () -> Unit =
                        remember(userLocationState, viewModel) {
                            {
                                // Saves the origin values before they are overwritten, since
                                // origin and destination are exchanged one field at a time.
                                val tmpText = originText
                                val tmpLat = originLat
                                val tmpLon = originLon
                                val tmpGPS = originUsingGPS
                                originText = destText
                                originLat = destLat
                                originLon = destLon
                                // The new origin comes from the destination, which is never a GPS
                                // entry, so the GPS flag is always cleared.
                                originUsingGPS = false
                                // A GPS origin has no address text to move, so the destination
                                // gets the "My location" label instead. Its coordinates fall back
                                // to the device location whenever the old origin latitude or
                                // longitude is null. For example, a null origin latitude with the
                                // device at 48.1 gives the destination latitude 48.1, and if the
                                // location is also unknown the destination latitude stays null.
                                destText = if (tmpGPS) "My location" else tmpText
                                destLat = tmpLat ?: userLocation?.latitude
                                destLon = tmpLon ?: userLocation?.longitude
                                // A route is requested only when both endpoints have a latitude.
                                // Swapping while the destination is empty leaves originLat null,
                                // so no route is calculated. calculateRoute is given the holders,
                                // not the values just set.
                                if (originLat != null && destLat != null)
                                        calculateRoute(
                                                viewModel,
                                                originUsingGPSState,
                                                userLocationState,
                                                originLatState,
                                                originLonState,
                                                destLatState,
                                                destLonState,
                                                isCalculatingState
                                        )
                            }
                        }
                // The button's content comes from ItineraryScreenSingletons.swapIcon, a shared
                // value defined outside this class and not rebuilt here.
                IconButton(
                        onClick = onLocateClick,
                        modifier = Modifier.size(36.dp),
                        content = ItineraryScreenSingletons.swapIcon
                )

                Divider(modifier = Modifier.weight(1f))
            }

            // Destination

            androidx.compose.foundation.layout.Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
            ) {
                // Decorative red pin marking the destination; its null contentDescription keeps it
                // out of accessibility descriptions.
                Icon(
                        Icons.Default.LocationOn,
                        contentDescription = null,
                        tint = Color(0xFFE53935),
                        modifier = Modifier.size(14.dp)
                )

                // An 11dp gap after the 14dp pin, versus 12dp after the 12dp origin dot.
                Spacer(Modifier.width(11.dp))

                // Unlike the origin field, editing here changes no coordinates and no GPS flag.
                // destLat and destLon keep their earlier values until a suggestion or the clear
                // button sets them.
                OutlinedTextField(
                        value = destText,
                        onValueChange = { newText ->
                            destText = newText
                            showDestSuggestions = true
                            searchAddress(scope, context, newText) { destSuggestions = it }
                        },
                        placeholder = ItineraryScreenSingletons.destPlaceholder,
                        trailingIcon = {
                            ItineraryClearDestButton(
                                    viewModel = viewModel,
                                    destText = destTextState,
                                    destLat = destLatState,
                                    destLon = destLonState,
                                    showDestSuggestions = showDestSuggestionsState
                            )
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors =
                                OutlinedTextFieldDefaults.colors(
                                        focusedBorderColor = OSHIPurple,
                                        unfocusedBorderColor = Color.Transparent
                                ),
                        modifier = Modifier.weight(1f)
                )
            }

            // ── Destination Suggestions ──
            AnimatedVisibility(
                    visible = showDestSuggestions && destSuggestions.isNotEmpty()
            ) {
                // Gets the origin holders and isCalculatingState as well as the destination ones,
                // so choosing a destination can read the origin side and update the
                // route-calculation flag.
                ItinerarySuggestions(
                        destSuggestions = destSuggestionsState,
                        userLocation = userLocationState,
                        viewModel = viewModel,
                        destText = destTextState,
                        destLat = destLatState,
                        destLon = destLonState,
                        showDestSuggestions = showDestSuggestionsState,
                        originUsingGPS = originUsingGPSState,
                        originLat = originLatState,
                        originLon = originLonState,
                        isCalculating = isCalculatingState
                )
            }
        }
    }
}
