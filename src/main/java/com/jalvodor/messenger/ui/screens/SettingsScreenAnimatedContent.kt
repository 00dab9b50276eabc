/*
 * Renders the steganography settings panel as an auto-mode switch and a three-option
 * carrier-source radio group. The displayed values come only from the two State objects given at
 * construction. Every change is sent to a SettingsViewModel setter instead of local state, so the
 * controls update only once those states change. The class holds no state of its own, and the
 * AnimatedVisibilityScope passed to invoke is not used in the body.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class SettingsScreenAnimatedContent(
    private val settingsViewModel: SettingsViewModel,
    private val stegoAutoModeState: androidx.compose.runtime.State<Boolean>,
    private val stegoCarrierSourceState: androidx.compose.runtime.State<String>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(modifier = Modifier.height(8.dp))

        // Auto mode toggle
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(stringResource(R.string.settings_auto_mode))
            // Toggling does not flip the switch by itself; it moves only when the view model
            // updates stegoAutoModeState.
            Switch(
                checked = stegoAutoModeState.value,
                onCheckedChange = remember(settingsViewModel) { { settingsViewModel.setSteganographyAutoMode(it) } },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = OSHIPurple,
                    checkedTrackColor = OSHIPurple.copy(alpha = 0.5f)
                )
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Carrier source selection
        Text(
            stringResource(R.string.settings_carrier_source),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The first element is the key sent to the view model and compared with the stored source,
        // while the second is the localized label, so changing a key string affects what is
        // persisted.
        val carrierOptions = listOf<Pair<String, String>>(
            "generated" to stringResource(R.string.settings_carrier_generated),
            "camera" to stringResource(R.string.settings_carrier_camera),
            "gallery" to stringResource(R.string.settings_carrier_gallery)
        )

        for ((value, label) in carrierOptions) {
            // The whole row is clickable and calls the same setter as the radio button, so tapping
            // the label also selects the option.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = remember(settingsViewModel, value) { { settingsViewModel.setSteganographyCarrierSource(value) } })
                    .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The button is selected only when the stored source equals this option's key; a
                // stored value such as "video" would leave all three unselected.
                RadioButton(
                    selected = stegoCarrierSourceState.value == value,
                    onClick = remember(settingsViewModel, value) { { settingsViewModel.setSteganographyCarrierSource(value) } },
                    colors = RadioButtonDefaults.colors(selectedColor = OSHIPurple)
                )
                Text(
                    label,
                    modifier = Modifier.padding(start = 4.dp)
                )
            }
        }
    }
    }
}
