/*
 * Removes every key from the mutable preferences snapshot the caller passes in.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearPreferences(preferences: MutablePreferences) { preferences.clear() }
