/*
 * Shows a group's ID under a labelled header, with a full-width button that copies the ID to the
 * clipboard. The caller passes in the clipboard manager, the group and a boolean state. The
 * composable reads that state to choose the button's colour, icon and text, and the button's click
 * handler writes it. A click first puts the ID on the clipboard, then sets the state to true,
 * which recomposes the button into its confirmation look.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.ui.theme.OSHIGreen

/**
 * Inputs are held as fields so the composable can be invoked with no arguments; copied is a state
 * object supplied from outside, so its value is shared with the caller.
 */
internal class GroupInfoContent(
    private val clipboardManager: ClipboardManager,
    private val group: Group,
    private val copied: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Content
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Label with icon
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The icon has no content description because the Text next to it already carries
                // the label.
                Icon(
                    imageVector = Icons.Default.Tag,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = GroupBrandColor
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = stringResource(R.string.groups_group_id),
                    fontWeight = FontWeight.SemiBold
                )
            }

            Spacer(Modifier.height(8.dp))

            // Group ID with surface styling
            Surface(
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                // Shows the raw ID at 12 sp in monospace. This text is display only; copying
                // happens through the button below.
                Text(
                    text = group.id,
                    modifier = Modifier.padding(12.dp),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            Spacer(Modifier.height(8.dp))

            // Copy button
            Surface(
                onClick = remember(clipboardManager, group) {
                    {
                        // The remembered lambda survives recompositions and is rebuilt only when
                        // clipboardManager or group changes, so a different group gets a fresh
                        // handler.
                        clipboardManager.setText(AnnotatedString(group.id))
                        // Set only after the clipboard write. Nothing in this class sets it back
                        // to false, so the button keeps its copied look for as long as the
                        // caller's state stays true.
                        copied.value = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = if (copied.value) {
                    // In the copied state, OSHIGreen at 10% alpha forms a faint background behind
                    // the full-strength green icon and text.
                    OSHIGreen.copy(alpha = 0.1f)
                } else {
                    // In the idle state, GroupBrandColor at 10% alpha forms the background behind
                    // the full-strength GroupBrandColor icon and text.
                    GroupBrandColor.copy(alpha = 0.1f)
                }
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Reading copied.value during composition subscribes this content to the
                    // state, so the click handler's write recomposes the icon, tint and label
                    // together.
                    Icon(
                        imageVector = if (copied.value) {
                            Icons.Default.Check
                        } else {
                            Icons.Default.ContentCopy
                        },
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = if (copied.value) OSHIGreen else GroupBrandColor
                    )
                    Spacer(Modifier.width(8.dp))
                    // The label switches between the copied and copy-ID strings and takes the same
                    // colour as the icon.
                    Text(
                        text = if (copied.value) {
                            stringResource(R.string.groups_copied)
                        } else {
                            stringResource(R.string.groups_copy_id)
                        },
                        fontWeight = FontWeight.Medium,
                        color = if (copied.value) OSHIGreen else GroupBrandColor
                    )
                }
            }
        }
    }
}
