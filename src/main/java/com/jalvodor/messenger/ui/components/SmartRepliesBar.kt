/*
 * Lays the suggestions out as chips in one horizontally scrolling row, in list order, each chip
 * reporting its own text when tapped.
 */
package com.jalvodor.messenger.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * A scrolling row of suggested quick replies; tapping one hands its text to [onReplySelected].
 * With no suggestions nothing is drawn.
 */
@Composable
fun SmartRepliesBar(
    suggestions: List<String>,
    onReplySelected: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning before the Row means an empty list takes no space at all, not even the padding.
    if (suggestions.isEmpty()) return
    // Horizontal scrolling lets any number of chips fit. The padding comes after the scroll
    // modifier, so it scrolls with the chips.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Each chip keeps its reply on one line and cuts a long one with an ellipsis.
        suggestions.forEach { reply ->
            SuggestionChip(
                onClick = { onReplySelected(reply) },
                label = { Text(reply, maxLines = 1, overflow = TextOverflow.Ellipsis) }
            )
        }
    }
}
