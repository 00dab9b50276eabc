/*
 * Renders the call-privacy settings section in a lazy list: a titled SettingsSection whose body is
 * handed to SettingsCallPrivacyContent.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class SettingsCallPrivacyItem(
    private val settingsViewModel: SettingsViewModel,
    private val callPrivacyMode: State<String>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        SettingsSection(title = stringResource(R.string.settings_call_privacy)) {
            // The mode State is passed on as an object and is never read in this class; only the
            // content composable reads its value.
            SettingsCallPrivacyContent(settingsViewModel, callPrivacyMode)
        }
    }
}
