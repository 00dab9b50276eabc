/*
 * Renders the Calls settings section in a lazy list as three rows. Two rows show the current voice
 * effect and call quality strings, and tapping either sets its own picker flag to true. This class
 * never sets those flags back to false, so showing and closing the pickers is left to whoever
 * holds them. The third row is a contacts-only toggle that writes through
 * SettingsViewModel.setContactsOnlyCalls, and its checked value is read from contactsOnlyCalls on
 * each recomposition.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Tune
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class SettingsCallsItem(
    private val settingsViewModel: SettingsViewModel,
    private val defaultVoiceEffect: State<String>,
    private val showVoiceEffectPicker: MutableState<Boolean>,
    private val callQuality: State<String>,
    private val showCallQualityPicker: MutableState<Boolean>,
    private val contactsOnlyCalls: State<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = stringResource(R.string.settings_calls)) {
            // This click lambda is remembered with no keys, so the one first built at this
            // position is reused on later recompositions; it captures this item's
            // showVoiceEffectPicker.
            SettingsItem(
                icon = Icons.Filled.RecordVoiceOver,
                iconTint = OSHIPurple,
                title = stringResource(R.string.settings_default_voice_effect),
                subtitle = defaultVoiceEffect.value,
                onClick = remember { { showVoiceEffectPicker.value = true } },
            )
            // This row works like the voice-effect row: the subtitle is the raw quality string,
            // and a click only sets showCallQualityPicker to true.
            SettingsItem(
                icon = Icons.Filled.Tune,
                iconTint = Color(0xFF3B82F6),
                title = stringResource(R.string.settings_call_quality),
                subtitle = callQuality.value,
                onClick = remember { { showCallQualityPicker.value = true } },
            )
            // Unlike the picker rows, this callback is keyed on settingsViewModel, so a different
            // view model instance gets a freshly built lambda.
            SettingsToggleItem(
                icon = Icons.Filled.PersonOff,
                iconTint = OSHIOrange,
                title = stringResource(R.string.settings_contacts_only_calls),
                subtitle = stringResource(R.string.settings_contacts_only_calls_desc),
                checked = contactsOnlyCalls.value,
                onCheckedChange = remember(settingsViewModel) { { settingsViewModel.setContactsOnlyCalls(it) } },
            )
        }
    }
}
