/*
 * Renders the privacy block of a settings list as a titled `SettingsSection`. It forwards its view
 * model, blocked-contacts callback and three toggle states unchanged to `PrivacySettings`.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class PrivacyItemContent(
    private val settingsViewModel: SettingsViewModel,
    private val onBlockedContactsClick: () -> Unit,
    private val readReceiptsDelegate: State<Boolean>,
    private val lastSeenDelegate: State<Boolean>,
    private val typingIndicatorsEnabledDelegate: State<Boolean>
) {
    /**
     * Builds the section title and passes every stored value straight through to
     * `PrivacySettings`.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        SettingsSection(title = stringResource(R.string.settings_privacy)) {
            PrivacySettings(
                settingsViewModel = settingsViewModel,
                onBlockedContactsClick = onBlockedContactsClick,
                readReceiptsDelegate = readReceiptsDelegate,
                lastSeenDelegate = lastSeenDelegate,
                typingIndicatorsEnabledDelegate = typingIndicatorsEnabledDelegate
            )
        }
    }
}
