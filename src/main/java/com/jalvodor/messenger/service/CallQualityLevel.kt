/*
 * Turns the stored call quality setting into a fixed bitrate level, or into null so the level can
 * adapt.
 */
package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.service.audio.AdaptiveBitrateController
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * The level a call holds for the call quality chosen in the settings: "High", "Medium" and "Low"
 * name a level by its label; "Auto" (or none stored) gives null, and the level adapts.
 */
internal fun callQualityLevel(context: Context): AdaptiveBitrateController.BitrateLevel? {
    // Blocks the calling thread until DataStore's first snapshot is read.
    val quality = runBlocking { context.dataStore.data.first()[SettingsViewModel.KEY_CALL_QUALITY] }
    // The label must match exactly, so "Auto", no stored value or any unknown text finds no entry
    // and gives null.
    return AdaptiveBitrateController.BitrateLevel.entries.firstOrNull { it.label == quality }
}
