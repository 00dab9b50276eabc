/*
 * Renders the profile-links block of settings: a switch for whether profile links show in chat,
 * and a row that hands link editing to a caller callback. The switch reads its position from a
 * State passed in and sends changes to SettingsViewModel.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

internal class ProfileLinksSectionItem(
    private val settingsViewModel: SettingsViewModel,
    private val showProfileLinksInChat: State<Boolean>,
    private val onProfileLinksClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        SettingsSection(title = stringResource(R.string.settings_profile_links)) {
            // checked is read from showProfileLinksInChat on each recomposition, and the lambda
            // only asks the view model to store the new value, so the switch moves only once that
            // update reaches the State.
            SettingsToggleItem(
                icon = Icons.Default.Link,
                iconTint = Color(0xFF3B82F6), // Blue
                title = stringResource(R.string.settings_show_profile_links),
                subtitle = stringResource(R.string.settings_show_profile_links_desc),
                checked = showProfileLinksInChat.value,
                onCheckedChange = { settingsViewModel.setShowProfileLinks(it) }
            )
            SettingsItem(
                icon = Icons.Default.Edit,
                iconTint = OSHIPurple,
                title = stringResource(R.string.settings_edit_profile_links),
                subtitle = stringResource(R.string.settings_edit_profile_links_desc),
                onClick = onProfileLinksClick
            )
        }
    }
}
