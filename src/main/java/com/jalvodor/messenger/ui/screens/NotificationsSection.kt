/*
 * Renders the notification block of a settings column as switch rows, each showing a
 * `State<Boolean>` handed in by the caller and sending flips to `SettingsViewModel`. The master
 * switch is always shown. The sound, vibration, preview and in-app sound switches sit in an
 * animated block that is present only while the master state is true. No row writes to its state,
 * so a flip appears on screen only once the caller's state changes.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

/**
 * Each state is read through `.value` during composition, so a change to any one of them
 * recomposes the rows that show it. The view model is only ever called, never read, here.
 */
internal class NotificationsSection(
    private val settingsViewModel: SettingsViewModel,
    private val notificationsEnabledDelegate: State<Boolean>,
    private val notificationSoundDelegate: State<Boolean>,
    private val notificationVibrateDelegate: State<Boolean>,
    private val notificationPreviewDelegate: State<Boolean>,
    private val inAppSoundsEnabledDelegate: State<Boolean>
) {
    /**
     * Declared as a `ColumnScope` extension, so it can only be invoked with a column receiver.
     * That receiver is what makes the `AnimatedVisibility` below resolve to its `ColumnScope`
     * overload.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // `remember(settingsViewModel)` rebuilds the callback lambda only when a different view
        // model instance arrives. `SettingsToggleItem` therefore gets the same callback object on
        // each recomposition.
        SettingsToggleItem(
            icon = Icons.Default.Notifications,
            iconTint = OSHIOrange,
            title = stringResource(R.string.settings_notifications),
            subtitle = stringResource(R.string.settings_enable_push),
            checked = notificationsEnabledDelegate.value,
            onCheckedChange = remember(settingsViewModel) {
                { enabled -> settingsViewModel.setNotificationsEnabled(enabled) }
            }
        )

        // The detailed notification options are only shown while notifications are enabled
        AnimatedVisibility(
            visible = notificationsEnabledDelegate.value,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            // The `Column` stacks the four rows, since the content of `AnimatedVisibility` does
            // not arrange its children vertically. When hidden, these rows leave composition but
            // their states are left untouched. Turning the master switch back on therefore shows
            // the earlier values again.
            Column {
                SettingsToggleItem(
                    icon = Icons.Default.VolumeUp,
                    iconTint = Color(0xFF3B82F6),
                    title = stringResource(R.string.settings_sound),
                    subtitle = stringResource(R.string.settings_sound_desc),
                    checked = notificationSoundDelegate.value,
                    onCheckedChange = remember(settingsViewModel) {
                        { enabled -> settingsViewModel.setNotificationSound(enabled) }
                    }
                )

                SettingsToggleItem(
                    icon = Icons.Default.Vibration,
                    iconTint = OSHIPurple,
                    title = stringResource(R.string.settings_vibration),
                    subtitle = stringResource(R.string.settings_vibration_desc),
                    checked = notificationVibrateDelegate.value,
                    onCheckedChange = remember(settingsViewModel) {
                        { enabled -> settingsViewModel.setNotificationVibrate(enabled) }
                    }
                )

                SettingsToggleItem(
                    icon = Icons.Default.Visibility,
                    iconTint = OSHIGreen,
                    title = stringResource(R.string.settings_message_preview),
                    subtitle = stringResource(R.string.settings_message_preview_desc),
                    checked = notificationPreviewDelegate.value,
                    onCheckedChange = remember(settingsViewModel) {
                        { enabled -> settingsViewModel.setNotificationPreview(enabled) }
                    }
                )

                // In-app sounds has its own setter but is still nested under the master switch, so
                // it is hidden whenever notifications are disabled.
                SettingsToggleItem(
                    icon = Icons.Default.MusicNote,
                    iconTint = OSHIOrange,
                    title = stringResource(R.string.settings_in_app_sounds),
                    subtitle = stringResource(R.string.settings_in_app_sounds_desc),
                    checked = inAppSoundsEnabledDelegate.value,
                    onCheckedChange = remember(settingsViewModel) {
                        { enabled -> settingsViewModel.setInAppSounds(enabled) }
                    }
                )
            }
        }
    }
}
