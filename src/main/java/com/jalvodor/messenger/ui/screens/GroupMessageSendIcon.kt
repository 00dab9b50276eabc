/*
 * Draws a send icon tinted from the text the instance was built with; since that text is fixed,
 * the tint changes only with a new instance.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R

/** Send icon for the group message input; white while there is text to send. */
class GroupMessageSendIcon(private val messageText: String) {
    @Composable
    operator fun invoke() {
        val sendIcon = Icons.Default.Send
        // The label comes from string resources, so screen readers announce the button in either
        // tint.
        val contentDesc = stringResource(R.string.accessibility_send_button)
        // isNotBlank treats whitespace-only text such as "  " like empty text, so it gets the
        // muted theme color.
        val tint =
            if (messageText.isNotBlank()) Color.White
            else MaterialTheme.colorScheme.onSurfaceVariant
        Icon(imageVector = sendIcon, contentDescription = contentDesc, tint = tint)
    }
}
