/*
 * Renders the messaging-privacy rows of a settings column: three on/off toggles and one navigation
 * row. Each toggle's checked value is read from a State<Boolean> holder supplied by the caller,
 * while a tap is sent to a SettingsViewModel setter instead of being written to that holder here.
 * A toggle therefore only flips once the caller's state reflects the change. The blocked-contacts
 * row holds no state and just calls the supplied callback.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

/**
 * Read receipts, "last seen" visibility, typing indicators, and the blocked-contacts link.
 */
internal class MessagingPrivacyBlock(
    private val settingsViewModel: SettingsViewModel,
    private val onBlockedContactsClick: () -> Unit,
    private val readReceipts: State<Boolean>,
    private val lastSeen: State<Boolean>,
    private val typingIndicatorsEnabled: State<Boolean>,
) {
    /**
     * Reading each holder's value during composition subscribes this composable to it, so when an
     * update reaches readReceipts, lastSeen or typingIndicatorsEnabled, the affected toggle
     * redraws with the new value.
     */
    @Composable
    operator fun invoke(
        section: ColumnScope,
    ) {
        // The change handler is wrapped in remember keyed on settingsViewModel, so the same lambda
        // instance is reused across recompositions and is rebuilt only if a different view model
        // is passed in.
        SettingsToggleItem(
            icon = Icons.Default.DoneAll,
            iconTint = Color(0xFF3B82F6),
            title = stringResource(R.string.settings_read_receipts),
            subtitle = stringResource(R.string.settings_read_receipts_desc),
            checked = readReceipts.value,
            onCheckedChange = remember(settingsViewModel) {
                { enabled ->
                    settingsViewModel.setReadReceipts(enabled)
                }
            },
        )

        // This toggle shows lastSeen but writes through setLastSeen, so its checked value tracks
        // the caller's state, not the click itself.
        SettingsToggleItem(
            icon = Icons.Default.AccessTime,
            iconTint = OSHIPurple,
            title = stringResource(R.string.settings_last_seen),
            subtitle = stringResource(R.string.settings_last_seen_desc),
            checked = lastSeen.value,
            onCheckedChange = remember(settingsViewModel) {
                { enabled ->
                    settingsViewModel.setLastSeen(enabled)
                }
            },
        )

        // Typing indicators use the same read-state, write-to-view-model split, with its handler
        // also kept by remember under the view model key.
        SettingsToggleItem(
            icon = Icons.Default.Keyboard,
            iconTint = OSHIGreen,
            title = stringResource(R.string.settings_typing_indicators),
            subtitle = stringResource(R.string.settings_typing_indicators_desc),
            checked = typingIndicatorsEnabled.value,
            onCheckedChange = remember(settingsViewModel) {
                { enabled ->
                    settingsViewModel.setTypingIndicators(enabled)
                }
            },
        )

        // The click is passed straight to onBlockedContactsClick, with no wrapping or remember,
        // since the callback arrives already built.
        SettingsItem(
            icon = Icons.Default.Block,
            iconTint = OSHIRed,
            title = stringResource(R.string.settings_blocked_contacts),
            subtitle = stringResource(R.string.settings_manage_blocked),
            onClick = onBlockedContactsClick,
        )
    }
}
