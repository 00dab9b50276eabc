/*
 * Renders a 32dp close button only while the destination text is non-empty. Clicking it empties
 * the text, nulls both coordinates, hides the suggestion list and calls stopNavigation on the view
 * model. Every value here lives in MutableState holders owned by the caller, so these writes
 * update the caller's UI on the next recomposition.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.ui.viewmodel.MapViewModel

/**
 * A small "×" icon button shown while the destination has text.
 * It resets all destination-related state and stops navigation.
 */
@Composable
fun ItineraryClearDestButton(
    viewModel: MapViewModel,
    destText: MutableState<String>,
    destLat: MutableState<Double?>,
    destLon: MutableState<Double?>,
    showDestSuggestions: MutableState<Boolean>
) {
    // With empty text nothing is emitted, so the button vanishes once its own click has cleared
    // the text.
    if (destText.value.isNotEmpty()) {
        IconButton(
            onClick = remember(viewModel) {
                {
                    destText.value = ""
                    destLat.value = null
                    destLon.value = null
                    showDestSuggestions.value = false
                    viewModel.stopNavigation()
                }
            },
            modifier = Modifier.size(32.dp)
        ) {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Clear destination",
                modifier = Modifier.size(18.dp)
            )
        }
    }
}
