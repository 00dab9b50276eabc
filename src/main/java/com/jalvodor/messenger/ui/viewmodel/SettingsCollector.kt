/*
 * Turns each preferences snapshot into the view model's onboarding, public key and display name
 * state. When onboarded with a non-empty key, it restores keys and starts services if that
 * succeeds. Otherwise it clears onboarding and the key in both the DataStore and memory. Services
 * stop whenever the result is not onboarded, and loading ends only after the splash job finishes.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.util.Log

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector

class SettingsCollector(
    private val viewModel: MainViewModel,
    private val splashMinJob: Job
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Missing keys read as false and empty, so a fresh install counts as not onboarded.
        viewModel._isOnboarded.value = value[MainViewModel.KEY_ONBOARDED] ?: false
        viewModel._publicKey.value = value[MainViewModel.KEY_PUBLIC_KEY] ?: ""
        viewModel._displayName.value = value[MainViewModel.KEY_DISPLAY_NAME] ?: ""

        if (viewModel._isOnboarded.value && viewModel._publicKey.value.isNotEmpty()) {
            val keysOk = viewModel.restoreKeys()
            if (!keysOk) {
                Log.w("MainViewModel", "Keys need migration or regeneration")
                val dataStore = viewModel.context.dataStore
                dataStore.edit { prefs ->
                    prefs[MainViewModel.KEY_ONBOARDED] = false
                    prefs.remove(MainViewModel.KEY_PUBLIC_KEY)
                }
                // Memory is updated too, so the check below stops services in this same emission.
                viewModel._isOnboarded.value = false
                viewModel._publicKey.value = ""
            } else {
                viewModel.initializeServices()
            }
        }
        // Without an identity (Reset app), nothing more is fetched for the one that was there.
        if (!viewModel._isOnboarded.value) viewModel.stopServices()
        splashMinJob.join()
        viewModel._isLoading.value = false
    }
}
