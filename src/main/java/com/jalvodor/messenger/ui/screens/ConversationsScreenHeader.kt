/*
 * Renders the conversations screen title above a single status row showing mesh connectivity and
 * the nearby peer count. Both values are read from State holders during composition, so a change
 * to either recomposes the header. The icon and its tint depend only on whether the status string
 * equals "connected", and the label depends only on the peer count.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ConversationsScreenHeader(
    meshStatus: State<String>,
    connectedPeers: State<Int>,
    ) {
    Column {
        Text(
            text = "OSHI",
            fontWeight = FontWeight.Bold,
        )
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any status other than the exact lowercase string "connected" shows the off icon,
            // including an empty or differently cased value.
            Icon(
                imageVector =
                if (meshStatus.value == "connected") {
                    Icons.Default.Wifi
                } else {
                    Icons.Default.WifiOff
                },
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint =
                    if (meshStatus.value == "connected") {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Counts of zero or below show the searching label. For example, 3 yields "3 peers
            // nearby", and 1 yields "1 peers nearby".
            Text(
                text =
                    if (connectedPeers.value > 0) {
                        "${connectedPeers.value} peers nearby"
                    } else {
                        "Searching..."
                    },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    }
}
