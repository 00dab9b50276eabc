/*
 * Defines the three group kinds the UI can show, each with a fixed English label, a Material icon
 * and a badge color. Admin-only uses the shield icon with OSHIRed, collaborative uses the group
 * icon with GroupBrandColor, and public uses the public icon with OSHIGreen.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIRed

internal enum class GroupTypeUi(
    val displayName: String,
    val icon: ImageVector,
    val badgeColor: Color
) {
    ADMIN_ONLY(
        displayName = "Admin Only",
        icon = Icons.Default.Shield,
        badgeColor = OSHIRed
    ),
    COLLABORATIVE(
        displayName = "Collaborative",
        icon = Icons.Default.Group,
        badgeColor = GroupBrandColor
    ),
    PUBLIC(
        displayName = "Public",
        icon = Icons.Default.Public,
        badgeColor = OSHIGreen
    )
}
