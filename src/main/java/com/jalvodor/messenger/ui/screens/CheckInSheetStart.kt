package com.jalvodor.messenger.ui.screens

import androidx.compose.runtime.MutableState
import com.jalvodor.messenger.data.model.CheckInMessage
import com.jalvodor.messenger.data.model.TransportMode
import com.jalvodor.messenger.service.CheckInManager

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
    // Suspends until startCheckIn returns; the sheet is only dismissed afterwards, so
    // onCheckInStarted runs while it is still shown.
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
    // Reset before dismissing so the loading state is clear by the time the sheet closes; a throw
    // from startCheckIn skips both lines.
    isLoading.value = false
    onDismiss()
}
