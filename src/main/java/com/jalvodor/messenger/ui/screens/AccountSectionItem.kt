/*
 * Builds the account block of a settings list: a titled section with four tappable rows for QR
 * code, groups, key backup and identity details. Three rows pass their taps straight to callbacks
 * given at construction, so what those taps do is decided by the caller. The fourth row writes to
 * a MutableState shared with the caller instead, so any composable that reads that flag can react
 * to it.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.theme.OSHIPurple

/**
 * Holds only callbacks and the shared flag and keeps no state of its own, so the same instance can
 * be invoked on every recomposition.
 */
internal class AccountSectionItem(
    private val showIdentityDetailsDialog: MutableState<Boolean>,
    private val onQRCodeClick: () -> Unit,
    private val onGroupsClick: () -> Unit,
    private val onKeyBackupClick: () -> Unit
) {
    @Composable
    operator fun invoke(scope: androidx.compose.foundation.lazy.LazyItemScope) {
        SettingsSection(title = stringResource(R.string.settings_account)) {
            SettingsItem(
                icon = Icons.Default.QrCode2,
                iconTint = OSHIPurple,
                title = stringResource(R.string.settings_my_qr_code),
                subtitle = stringResource(R.string.settings_share_public_key),
                onClick = onQRCodeClick
            )
            SettingsItem(
                icon = Icons.Default.Group,
                iconTint = OSHIGreen,
                title = stringResource(R.string.settings_groups),
                subtitle = stringResource(R.string.settings_manage_groups),
                onClick = onGroupsClick
            )
            SettingsItem(
                icon = Icons.Default.Key,
                iconTint = OSHIOrange,
                title = stringResource(R.string.settings_backup_keys),
                subtitle = stringResource(R.string.settings_export_keys),
                onClick = onKeyBackupClick
            )
            // Only sets the flag to true. With the default structural-equality policy, writing
            // true again while it is already true does not notify readers, so the flag has to be
            // set back to false elsewhere for a later tap to take effect.
            SettingsItem(
                icon = Icons.Default.Info,
                iconTint = Color(0xFF3B82F6), // Blue
                title = stringResource(R.string.settings_identity_details),
                subtitle = stringResource(R.string.settings_view_identity),
                onClick = { showIdentityDetailsDialog.value = true }
            )
        }
    }
}
