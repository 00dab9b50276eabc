/*
 * Writes the call quality string into preferences, and loading uses "Auto" when the key is absent.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCallQualityPreference(preferences: MutablePreferences, quality: String) {
    preferences[SettingsViewModel.KEY_CALL_QUALITY] = quality
}
