/*
 * Draws the admin part of a group info sheet: a heading row with a star and a label, then a row of
 * two equal tappable tiles. A tap only sets one of the two flags passed in, so the edit and delete
 * dialogs appear wherever the caller reads those flags. The flags are owned outside this function,
 * so their values survive when it recomposes, and they stay true until the caller resets them.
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
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.theme.OSHIRed

/**
 * Shows the admin actions block: a starred heading above an edit tile and a delete tile. The
 * caller owns showEditDialog and showDeleteConfirm; this block only ever sets them to true and
 * leaves resetting them to whoever shows the dialogs.
 */
@Composable
internal fun CapturedGroupInfoSheetContent(showEditDialog: MutableState<Boolean>, showDeleteConfirm: MutableState<Boolean>) {
    // The 16dp padding wraps the whole block, so the heading and the tiles share the same inset
    // from the sheet's edges.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // CenterVertically keeps the 18dp star centred on the label's line height, even if the
        // text is taller than the icon.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // A null contentDescription marks the star as decorative, so screen readers announce
            // only the heading text beside it.
            Icon(
                imageVector = Icons.Default.Star,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = OSHIOrange
            )
            // Fixed 8dp gap between the star and the label.
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.groups_admin_actions),
                fontWeight = FontWeight.SemiBold
            )
        }
        // The 12dp gap under the heading matches the 12dp spacing between the tiles.
        Spacer(Modifier.height(12.dp))
        // Each tile has weight(1f) inside a fillMaxWidth row, so each gets half of the width left
        // after the 12dp gap; on a 300dp row, each tile is 144dp wide.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each tile fills with its icon colour at 10% alpha, so the background stays faint
            // while the icon keeps full colour.
            // Opens the rename dialog
            Surface(
                onClick = { showEditDialog.value = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = GroupBrandColor.copy(alpha = 0.1f)
            ) {
                // The 12dp padding on all sides of the 24dp icon makes a 48dp tile, and this
                // content description is what screen readers announce for the tile.
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = stringResource(R.string.groups_edit),
                    modifier = Modifier.padding(12.dp),
                    tint = GroupBrandColor
                )
            }
            // Opens the delete confirmation dialog
            Surface(
                onClick = { showDeleteConfirm.value = true },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                color = OSHIRed.copy(alpha = 0.1f)
            ) {
                // This icon has the same 12dp padding as the edit icon, so both tiles end up the
                // same height.
                Icon(
                    imageVector = Icons.Default.Delete,
                    contentDescription = null,
                    modifier = Modifier.padding(12.dp),
                    tint = OSHIRed
                )
            }
        }
    }
}
