/*
 * Marks onboarding done and stores the public key and display name, the three keys
 * SettingsCollector reads back.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setIdentityPreferences(preferences: MutablePreferences, publicKey: String, displayName: String) {
    preferences[MainViewModel.KEY_ONBOARDED] = true
    preferences[MainViewModel.KEY_PUBLIC_KEY] = publicKey
    preferences[MainViewModel.KEY_DISPLAY_NAME] = displayName
}
