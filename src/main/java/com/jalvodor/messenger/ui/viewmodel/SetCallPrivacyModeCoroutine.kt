/*
 * Stores the given call privacy mode as passed, and loading uses "direct" when the key is absent.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun setCallPrivacyModePreference(preferences: MutablePreferences, validMode: String) {
    preferences[SettingsViewModel.KEY_CALL_PRIVACY_MODE] = validMode
}
