/*
 * Shows a row of quick AI actions for the message being typed and passes every click back to the
 * caller through callbacks, keeping no state of its own. The caller owns isProcessing: while it is
 * true, a spinner replaces the sparkle icon and all three chips are disabled, so no second request
 * can start until the caller clears the flag.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Bar of quick AI actions for the current message text:
 * correct it, improve it, or open the full AI tools.
 */
@Composable
fun AIQuickBar(
    messageText: String,
    isProcessing: Boolean = false,
    onCorrect: () -> Unit,
    onImprove: () -> Unit,
    onOpenFullAI: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The threshold counts UTF-16 characters, so "ok" (length 2) emits no UI at all, while "hey"
    // (length 3) shows the whole bar.
    if (messageText.length < 3) return // Don't show for very short text

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The spinner and the icon share the same 16dp size and tint, so the chips beside them do
        // not shift when the flag toggles.
        if (isProcessing) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = Color(0xFF5616EC),
                strokeWidth = 2.dp
            )
        } else {
            Icon(
                imageVector = Icons.Default.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = Color(0xFF5616EC)
            )
        }

        // The chips only forward clicks, so what "Fix" and "Improve" actually do is decided by
        // onCorrect and onImprove.
        SuggestionChip(
            onClick = onCorrect,
            label = { Text("Fix") },
            enabled = !isProcessing,
            shape = RoundedCornerShape(16.dp)
        )

        SuggestionChip(
            onClick = onImprove,
            label = { Text("Improve") },
            enabled = !isProcessing,
            shape = RoundedCornerShape(16.dp)
        )

        // "More" is also locked while processing, so the full AI tools cannot open over a running
        // request.
        SuggestionChip(
            onClick = onOpenFullAI,
            label = { Text("More") },
            enabled = !isProcessing,
            shape = RoundedCornerShape(16.dp)
        )
    }
}
