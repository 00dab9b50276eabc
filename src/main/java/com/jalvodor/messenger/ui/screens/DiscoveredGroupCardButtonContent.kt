/*
 * Draws a join button's contents from one flag fixed at construction: a spinner while a join is in
 * progress, otherwise the localized join label.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R

/** `Button` content lambda — joining spinner vs join label. */
internal class DiscoveredGroupCardButtonContent(
    private val isJoining: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        if (isJoining) {
            // Sized at 16 dp with a 2 dp stroke and drawn in white so it takes the label's place
            // inside the button.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The label comes from the groups_join string resource, so it follows the device
            // locale.
            Text(
                stringResource(R.string.groups_join),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
