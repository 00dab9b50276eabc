/*
 * Renders the Notifications settings section in a lazy list by wrapping
 * SettingsNotificationsContent in a titled SettingsSection. The view model and the five Boolean
 * states are forwarded unchanged and unread.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class SettingsNotificationsItem(
    private val settingsViewModel: SettingsViewModel,
    private val notificationsEnabled: State<Boolean>,
    private val notificationSound: State<Boolean>,
    private val notificationVibrate: State<Boolean>,
    private val notificationPreview: State<Boolean>,
    private val inAppSoundsEnabled: State<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = stringResource(R.string.settings_notifications)) {
            // Arguments are positional, so their order must match the parameter list of
            // SettingsNotificationsContent; swapping two Boolean states would still compile.
            SettingsNotificationsContent(
                settingsViewModel,
                notificationsEnabled,
                notificationSound,
                notificationVibrate,
                notificationPreview,
                inAppSoundsEnabled,
            )
        }
    }
}
