package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import kotlinx.coroutines.flow.first

/**
 * The call privacy mode chosen in the settings ("direct" while none is stored); every call signal
 * carries it.
 */
internal suspend fun callPrivacyMode(context: Context): String =
    context.dataStore.data.first()[SettingsViewModel.KEY_CALL_PRIVACY_MODE] ?: "direct"
