/*
 * Stores an imported public key and marks onboarding done, leaving any display name as it was.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setImportedPublicKey(preferences: MutablePreferences, publicKeyBase64: String) {
    preferences[MainViewModel.KEY_PUBLIC_KEY] = publicKeyBase64
    preferences[MainViewModel.KEY_ONBOARDED] = true
}
