/*
 * Renders one channel entry as a full-width row: an icon, then the name over a localized member
 * count, then a trailing text button. The row's click area and the button call the same onClick,
 * so the caller decides whether that opens or joins. isMember only switches the button label.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple

/**
 * One channel in the portal's channel tab: name, member count, and an open or join action.
 * The whole row and the action call [onClick].
 */
@Composable
fun ChannelRow(
    channelName: String,
    memberCount: Int,
    isMember: Boolean,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(Icons.Filled.Campaign, contentDescription = null, tint = OSHIPurple)
        // weight(1f) gives the name column all the width left after the icon and the button, which
        // pushes the button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(channelName, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            // memberCount is passed as the format argument of the members string.
            Text(
                stringResource(R.string.account_bot_portal_members, memberCount),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
            )
        }
        TextButton(onClick = onClick) {
            Text(stringResource(if (isMember) R.string.account_bot_portal_open else R.string.groups_join))
        }
    }
}
