package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The app's settings store (onboarding flag, identity key, display name...). The delegate keeps
 * one instance per process, shared by every Context that reads it.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
