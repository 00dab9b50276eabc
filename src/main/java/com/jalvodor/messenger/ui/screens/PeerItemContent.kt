/*
 * Draws one peer as a centered vertical card: a round 48dp badge with the first two letters of the
 * display name, the full name below it, then a small dot with an online label. Only displayName is
 * read from the peer, so the status row is the same for every peer.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.mesh.MeshPeer

@Composable
private fun PeerItemContent(peer: MeshPeer) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fill is BrandColor at 15% alpha beneath initials drawn in full BrandColor, and
        // CircleShape makes the 48dp fill round.
        Box(
            modifier = Modifier
                .size(48.dp)
                .background(BrandColor.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // take(2) then uppercase: "alice" gives "AL", a one-letter name shows that letter
            // alone, and an empty name leaves the badge blank.
            Text(
                text = peer.displayName.take(2).uppercase(),
                color = BrandColor,
                fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(
            text = peer.displayName,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A 6dp circle in a fixed color literal, independent of the theme, marks the status,
            // and the 4dp spacer separates it from the label.
            Box(
                modifier = Modifier
                    .size(6.dp)
                    .background(Color(0xFF4CAF50), CircleShape),
            )
            Spacer(Modifier.width(4.dp))
            // The label comes from string resources, so it follows the device locale.
            Text(
                text = stringResource(R.string.new_message_online),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 10.sp,
            )
        }
    }
}
