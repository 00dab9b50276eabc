/*
 * Copies each stored setting from an emitted Preferences snapshot into the view model's state
 * holders, using a fixed default for each missing key. After each snapshot it mirrors the
 * contacts-only call flag into the "oshi_settings" SharedPreferences file, turns screenshot
 * protection on or off to match the stored flag, and then signals the view model's loaded value.
 * The collector writes directly to the view model's underscore-prefixed fields, so those fields
 * must stay visible within the module.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.net.Uri

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps no state of its own, and each emit overwrites the shared view model fields, so the values
 * from the latest snapshot win.
 */
internal class LoadSettingsCollector(private val viewModel: SettingsViewModel) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When a key is missing, the display name and public key become empty strings instead of
        // keeping their earlier values.
        viewModel._displayName.value = value[SettingsViewModel.KEY_DISPLAY_NAME] ?: ""
        viewModel._publicKey.value = value[SettingsViewModel.KEY_PUBLIC_KEY] ?: ""
        // The image Uri is set only when its key exists, unlike the other fields, so removing the
        // key leaves the previous Uri in place.
        value[SettingsViewModel.KEY_PROFILE_IMAGE]?.let { viewModel._profileImageUri.value = Uri.parse(it) }
        // When no date is stored, the current clock time is used, so this value changes with every
        // snapshot until a date is saved.
        viewModel._keyCreationDate.value = value[SettingsViewModel.KEY_KEY_CREATION_DATE] ?: System.currentTimeMillis()

        // Security
        viewModel._biometricEnabled.value = value[SettingsViewModel.KEY_BIOMETRIC_ENABLED] ?: false
        // Defaults to true, so the code below turns protection on even if the user never saved
        // this setting.
        viewModel._screenshotProtection.value = value[SettingsViewModel.KEY_SCREENSHOT_PROTECTION] ?: true
        viewModel._readReceipts.value = value[SettingsViewModel.KEY_READ_RECEIPTS] ?: true
        viewModel._lastSeen.value = value[SettingsViewModel.KEY_LAST_SEEN] ?: true
        viewModel._profilePhotoVisible.value = value[SettingsViewModel.KEY_PROFILE_PHOTO_VISIBLE] ?: true

        // Notifications
        viewModel._notificationsEnabled.value = value[SettingsViewModel.KEY_NOTIFICATIONS_ENABLED] ?: true
        viewModel._notificationSound.value = value[SettingsViewModel.KEY_NOTIFICATION_SOUND] ?: true
        viewModel._notificationVibrate.value = value[SettingsViewModel.KEY_NOTIFICATION_VIBRATE] ?: true
        viewModel._notificationPreview.value = value[SettingsViewModel.KEY_NOTIFICATION_PREVIEW] ?: true
        viewModel._inAppSounds.value = value[SettingsViewModel.KEY_IN_APP_SOUNDS] ?: true

        // Appearance
        viewModel._theme.value = value[SettingsViewModel.KEY_THEME] ?: "system"
        viewModel._fontSize.value = value[SettingsViewModel.KEY_FONT_SIZE] ?: 1.0f
        viewModel._bubbleStyle.value = value[SettingsViewModel.KEY_BUBBLE_STYLE] ?: "Modern"
        viewModel._typingIndicators.value = value[SettingsViewModel.KEY_TYPING_INDICATORS] ?: true

        // Calls
        viewModel._defaultVoiceEffect.value = value[SettingsViewModel.KEY_DEFAULT_VOICE_EFFECT] ?: "None"
        viewModel._callQuality.value = value[SettingsViewModel.KEY_CALL_QUALITY] ?: "Auto"

        // Call privacy mode settings
        viewModel._contactsOnlyCalls.value = value[SettingsViewModel.KEY_CONTACTS_ONLY_CALLS] ?: false
        // The contacts-only value assigned just above is copied into SharedPreferences on every
        // snapshot, so it must be set before that sync runs.
        viewModel._callPrivacyMode.value = value[SettingsViewModel.KEY_CALL_PRIVACY_MODE] ?: "direct"

        viewModel._showProfileLinks.value = value[SettingsViewModel.KEY_SHOW_PROFILE_LINKS] ?: false

        // Steganography
        viewModel._steganographyEnabled.value = value[SettingsViewModel.KEY_STEGANOGRAPHY_ENABLED] ?: false
        viewModel._steganographyAutoMode.value = value[SettingsViewModel.KEY_STEGANOGRAPHY_AUTO_MODE] ?: false
        viewModel._steganographyCarrierSource.value =
            value[SettingsViewModel.KEY_STEGANOGRAPHY_CARRIER_SOURCE] ?: "generated"

        // Covert DM
        viewModel._covertChannelEnabled.value =
            value[SettingsViewModel.KEY_COVERT_CHANNEL_ENABLED] ?: false
        viewModel._covertPreferredChannel.value =
            value[SettingsViewModel.KEY_COVERT_PREFERRED_CHANNEL] ?: "auto"

        // Map — defaults to "oshi"
        viewModel._mapOpenPreference.value = value[SettingsViewModel.KEY_MAP_OPEN_PREFERENCE] ?: "oshi"

        // Sync callsFromContactsOnly to SharedPreferences
        viewModel.context.getSharedPreferences("oshi_settings", Context.MODE_PRIVATE)
            .edit()
            .putBoolean("callsFromContactsOnly", viewModel._contactsOnlyCalls.value)
            .apply()

        // Apply screenshot protection state
        if (viewModel._screenshotProtection.value) {
            // Protection is applied again on every snapshot, not only when the flag changes.
            viewModel.screenshotProtectionManager.enableProtection()
        } else {
            viewModel.screenshotProtectionManager.disableProtection()
        }
        // Runs last, after every field and the protection state are set, and it runs on every
        // snapshot, not only the first.
        viewModel.loaded.complete(Unit)
    }
}
