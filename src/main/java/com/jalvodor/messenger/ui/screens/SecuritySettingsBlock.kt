/*
 * Renders the "Security" settings section as one SettingsSection holding two toggles and four
 * tappable rows. Toggle values come from caller-supplied State holders, and changes go to
 * SettingsViewModel setters. Three rows hand off to caller callbacks. The steganography row sets a
 * MutableState owned by the caller, so the caller decides what to show in response.
 * biometricAvailable controls whether the biometric toggle can be used at all.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material.icons.filled.Security
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

/**
 * "Security" settings section: biometric lock, screenshot protection, steganography,
 * key backup/restore, scheduled calls, scheduled messages.
 */
internal class SecuritySettingsBlock(
    private val settingsViewModel: SettingsViewModel,
    private val onKeyBackupClick: () -> Unit,
    private val onScheduledCallsClick: () -> Unit,
    private val onScheduledMessagesClick: () -> Unit,
    private val biometricAvailable: State<Boolean>,
    private val biometricEnabled: State<Boolean>,
    private val screenshotProtection: State<Boolean>,
    private val showSteganographyInfoDialog: MutableState<Boolean>,
) {
    /**
     * Only biometricAvailable, biometricEnabled and screenshotProtection are read during
     * composition, so changes to them recompose the section, while showSteganographyInfoDialog is
     * only written here, never read.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SettingsSection(title = stringResource(R.string.settings_security)) {
            // biometricAvailable picks the subtitle string and also feeds enabled. When it is
            // false, the unavailable text shows and enabled = false is passed, but checked still
            // follows biometricEnabled, so a stored true appears switched on yet locked.
            SettingsToggleItem(
                icon = Icons.Default.Fingerprint,
                iconTint = OSHIPurple,
                title = stringResource(R.string.settings_biometric_lock),
                subtitle = stringResource(
                    if (biometricAvailable.value) R.string.settings_biometric_subtitle
                    else R.string.settings_biometric_unavailable
                ),
                checked = biometricEnabled.value,
                enabled = biometricAvailable.value,
                onCheckedChange = remember(settingsViewModel) { { enabled -> settingsViewModel.setBiometricEnabled(enabled) } },
            )

            // Screenshot protection writes through setScreenshotProtection, with its handler kept
            // by remember under the view model key like the biometric one.
            SettingsToggleItem(
                icon = Icons.Default.ScreenLockPortrait,
                iconTint = OSHIGreen,
                title = stringResource(R.string.screenshot_protection),
                subtitle = stringResource(R.string.settings_prevent_screenshots),
                checked = screenshotProtection.value,
                onCheckedChange = remember(settingsViewModel) { { enabled -> settingsViewModel.setScreenshotProtection(enabled) } },
            )

            // The click sets the caller's flag to true instead of navigating. Because remember has
            // no keys, the lambda built on first composition is reused for as long as this call
            // site stays in composition.
            SettingsItem(
                icon = Icons.Default.Security,
                iconTint = OSHIOrange,
                title = stringResource(R.string.settings_steganography),
                subtitle = stringResource(R.string.settings_steganography_desc),
                onClick = remember { { showSteganographyInfoDialog.value = true } },
            )

            // This row and the two scheduling rows pass their callbacks through unchanged, and
            // nothing here observes what the callbacks do.
            SettingsItem(
                icon = Icons.Default.Key,
                iconTint = OSHIPurple,
                title = stringResource(R.string.settings_key_backup_restore),
                subtitle = stringResource(R.string.settings_key_backup_restore_desc),
                onClick = onKeyBackupClick,
            )

            SettingsItem(
                icon = Icons.Default.EventAvailable,
                iconTint = OSHIGreen,
                title = stringResource(R.string.settings_scheduled_calls),
                subtitle = stringResource(R.string.settings_scheduled_calls_desc),
                onClick = onScheduledCallsClick,
            )

            SettingsItem(
                icon = Icons.Default.Schedule,
                iconTint = OSHIOrange,
                title = stringResource(R.string.settings_scheduled_messages),
                subtitle = stringResource(R.string.settings_scheduled_messages_desc),
                onClick = onScheduledMessagesClick,
            )
        }
    }
}
