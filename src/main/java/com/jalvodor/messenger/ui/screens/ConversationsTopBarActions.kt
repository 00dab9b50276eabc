/*
 * Adds two icon buttons to a top bar row, the QR code button first and then the settings button.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun RowScope.ConversationsTopBarActions(onQRCodeClick: (() -> Unit)?, onSettingsClick: () -> Unit) {
    // When the QR callback is null, the button still shows and stays enabled, but tapping it does
    // nothing.
    IconButton(
        // The QR callback is optional, so it is wrapped in a remembered null-safe lambda
        onClick = remember(onQRCodeClick) { { onQRCodeClick?.invoke() } },
        content = { Icon(Icons.Default.QrCode, contentDescription = "QR Code") },
    )
    // The settings callback is required, so it is passed straight through without a wrapper.
    IconButton(
        onClick = onSettingsClick,
        content = { Icon(Icons.Default.Settings, contentDescription = "Settings") },
    )
}
