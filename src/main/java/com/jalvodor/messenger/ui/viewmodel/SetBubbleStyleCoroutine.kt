/*
 * Writes the bubble style string into preferences, and loading falls back to "Modern" when the key
 * is absent.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun setBubbleStylePreference(preferences: MutablePreferences, style: String) {
    preferences[SettingsViewModel.KEY_BUBBLE_STYLE] = style
}
