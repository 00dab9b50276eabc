/*
 * Writes the biometric flag into mutable preferences, and loading reads it back with a default of
 * false.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBiometricEnabledPreference(preferences: MutablePreferences, enabled: Boolean) {
    preferences[SettingsViewModel.KEY_BIOMETRIC_ENABLED] = enabled
}
