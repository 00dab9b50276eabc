/*
 * Bottom-sheet form that starts a safety check-in with a chat contact. Typing a destination runs a
 * search whose results become tappable suggestions, and picking one fills in the coordinates and
 * address, which is what enables Start. Start launches startCheckInFromSheet on the sheet's
 * coroutine scope. That helper hands the collected form state to CheckInManager, then clears the
 * loading flag and closes the sheet. All form values live in remembered MutableState holders that
 * the helper reads and writes directly.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.CheckInMessage
import com.jalvodor.messenger.data.model.TransportMode
import com.jalvodor.messenger.service.CheckInManager
import kotlinx.coroutines.launch

/** Extra minutes the sheet offers on top of the arrival time. */
private val EXTRA_TIME_CHOICES = listOf(0, 15, 30, 60)

/**
 * Safety check-in with [contactPublicKey], opened from the chat: the destination (a place the
 * geocoding server finds for the typed text), the transport mode and extra time. Start begins the
 * check-in; [onCheckInStarted] sends each of its messages to the contact.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CheckInSheet(
    contactPublicKey: String,
    onDismiss: () -> Unit,
    onCheckInStarted: (CheckInMessage) -> Unit
) {
    // The context is needed both for the manager lookup and for each address search.
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the sheet leaves the composition, so
    // a pending search or start does not outlive it.
    val scope = rememberCoroutineScope()
    // Remembered so the manager is fetched once each time the sheet enters the composition, not on
    // every recomposition.
    val checkInManager = remember { CheckInManager.getInstance(context) }
    val destinationText = remember { mutableStateOf("") }
    val suggestions = remember { mutableStateOf(emptyList<GeoSuggestion>()) }
    // Coordinates stay 0.0 until a suggestion is picked. Start cannot run before then, because it
    // needs a non-empty address, and the address is set in the same step as the coordinates.
    val destinationLatitude = remember { mutableStateOf(0.0) }
    val destinationLongitude = remember { mutableStateOf(0.0) }
    val destinationAddress = remember { mutableStateOf("") }
    val selectedTransportMode = remember { mutableStateOf(TransportMode.walking) }
    // Starts at 0, the first of EXTRA_TIME_CHOICES, so one chip is already selected when the sheet
    // opens.
    val extraTimeMinutes = remember { mutableStateOf(0) }
    // Set before the start coroutine is launched and cleared when it finishes, which keeps Start
    // disabled so a second tap cannot begin a second check-in in the meantime.
    val isLoading = remember { mutableStateOf(false) }

    // Opened in full, so the Start button shows without dragging the sheet up.
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.checkin_title), style = MaterialTheme.typography.titleLarge)
            // A typed destination counts only once one of its places is picked.
            OutlinedTextField(
                value = destinationText.value,
                onValueChange = { text ->
                    destinationText.value = text
                    destinationAddress.value = ""
                    searchAddress(scope, context, text) { suggestions.value = it }
                },
                label = { Text(stringResource(R.string.checkin_destination)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // One row per current suggestion. Picking one copies its title, coordinates and
            // combined address into the form and empties the list, which removes the rows.
            suggestions.value.forEach { suggestion ->
                SuggestionRow(suggestion) {
                    destinationText.value = suggestion.title
                    // Blank parts are dropped before joining: title A with subtitle B gives "A,
                    // B", and with a blank subtitle just "A". If both are blank, the address stays
                    // empty and Start stays disabled.
                    destinationAddress.value = listOf(suggestion.title, suggestion.subtitle).filter { it.isNotBlank() }.joinToString(", ")
                    destinationLatitude.value = suggestion.lat
                    destinationLongitude.value = suggestion.lon
                    suggestions.value = emptyList()
                }
            }
            Text(stringResource(R.string.checkin_transport_mode), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per TransportMode constant, in declaration order. The selection is a
                // single value, so tapping a chip replaces the previous choice.
                TransportMode.values().forEach { mode ->
                    FilterChip(
                        selected = selectedTransportMode.value == mode,
                        onClick = { selectedTransportMode.value = mode },
                        label = { Text("${mode.emoji} ${mode.localizedName}") }
                    )
                }
            }
            Text(stringResource(R.string.checkin_extra_time), style = MaterialTheme.typography.labelLarge)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same single-choice pattern for the minutes in EXTRA_TIME_CHOICES; the label
                // resource is formatted with the minute count.
                EXTRA_TIME_CHOICES.forEach { minutes ->
                    FilterChip(
                        selected = extraTimeMinutes.value == minutes,
                        onClick = { extraTimeMinutes.value = minutes },
                        label = { Text(stringResource(R.string.checkin_extra_minutes, minutes)) }
                    )
                }
            }
            // Start is enabled only while an address is set and no start is in progress. Typing
            // again clears the address, so Start stays off until a new place is picked.
            Button(
                onClick = {
                    isLoading.value = true
                    scope.launch {
                        startCheckInFromSheet(
                            checkInManager, contactPublicKey, onDismiss, destinationLatitude, destinationLongitude,
                            destinationAddress, selectedTransportMode, extraTimeMinutes, onCheckInStarted, isLoading
                        )
                    }
                },
                enabled = destinationAddress.value.isNotEmpty() && !isLoading.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.checkin_start))
            }
        }
    }
}

/**
 * Starts a check-in via CheckInManager and forwards it to the caller, then clears the
 * loading flag and dismisses the sheet.
 */
private suspend fun startCheckInFromSheet(
    checkInManager: CheckInManager,
    contactPublicKey: String,
    onDismiss: () -> Unit,
    destinationLatitude: MutableState<Double>,
    destinationLongitude: MutableState<Double>,
    destinationAddress: MutableState<String>,
    selectedTransportMode: MutableState<TransportMode>,
    extraTimeMinutes: MutableState<Int>,
    onCheckInStarted: (CheckInMessage) -> Unit,
    isLoading: MutableState<Boolean>
) {
    // Default arrival = now + 30 min.
    val arrivalTime = System.currentTimeMillis() + (30 * 60 * 1000)
    // arrivalTime is the current time plus 30 × 60 × 1000 = 1,800,000 ms. This suspend call runs
    // to completion before the lines below, so the flag is cleared and the sheet closed only after
    // the manager returns. onCheckInStarted is passed through unchanged for the manager to call.
    checkInManager.startCheckIn(
        contactPublicKey,
        destinationLatitude.value,
        destinationLongitude.value,
        destinationAddress.value,
        selectedTransportMode.value,
        arrivalTime,
        extraTimeMinutes.value,
        onCheckInStarted
    )
    // Cleared here rather than in the button handler, because only this coroutine knows when the
    // start has finished.
    isLoading.value = false
    onDismiss()
}
