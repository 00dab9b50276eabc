/*
 * Draws the member list for a group's info bottom sheet. It shows a header with the member count,
 * one row for each of the first ten members, and a closing note that counts the rest. The class
 * holds the group, the viewer's own public key and a click callback. Calling the instance as a
 * composable draws everything. Each row is built only from a member's public key: initials, a
 * shortened key and a role label found by matching the key against the group's creator and admin
 * keys.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Group

// ── Bottom sheet: group info ─────────────────────────────────────────────────

internal class GroupChatInfoSheetContent(
    private val group: Group,
    private val myPublicKey: String,
    private val onMemberClick: (String) -> Unit
) {

    /**
     * Because this is an operator invoke, a caller draws the content by calling an instance like a
     * function inside a composable scope, for example `GroupChatInfoSheetContent(group, key,
     * onClick)()`.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            // The count on the right is the full member total, not the capped list, so a group of
            // 25 shows "25" above only ten rows.
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Group, null, Modifier.size(18.dp), tint = BrandColor)
                    Spacer(Modifier.width(8.dp))
                    Text(stringResource(R.string.group_chat_members_label), fontWeight = FontWeight.SemiBold)
                }
                Text(
                    group.memberPublicKeys.size.toString(),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp
                )
            }
            Spacer(Modifier.height(12.dp))

            // Only the first 10 members are listed; the rest are summarized below
            group.memberPublicKeys.take(10).forEach { pk ->
                val isCreator = pk == group.creatorPublicKey
                // The creator is excluded here, so a creator who is also listed among the admins
                // gets only the creator label, never both.
                val isAdminMember = pk in group.adminPublicKeys && !isCreator
                val isMe = pk == myPublicKey
                // The clickable modifier is added only for other members, so tapping the viewer's
                // own row does nothing. The chevron below follows the same rule.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .then(if (!isMe) Modifier.clickable { onMemberClick(pk) } else Modifier),
                    Arrangement.Start, Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(
                                Brush.linearGradient(
                                    listOf(
                                        BrandColor.copy(0.6f),
                                        BrandColor.copy(0.3f)
                                    )
                                )
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar text is the first two characters of the key in upper case, so
                        // a key starting "ab12" shows "AB".
                        Text(
                            pk.take(2).uppercase(),
                            color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // With weight 1f, the name column takes the leftover width, which pushes the
                    // chevron to the row's end.
                    Column(Modifier.weight(1f)) {
                        // Other members show the first six and last four key characters around
                        // "...". For example, "abcdef123456wxyz" becomes "abcdef...wxyz". In keys
                        // of ten characters or fewer, the two parts overlap.
                        Text(
                            if (isMe) stringResource(R.string.group_chat_you) else "${pk.take(6)}...${pk.takeLast(4)}",
                            fontWeight = FontWeight.Medium, fontSize = 14.sp
                        )
                        // Creator is checked first, and the admin label can only appear when
                        // isAdminMember holds. Both labels use the same amber color.
                        if (isCreator) Text(
                            stringResource(R.string.group_chat_creator),
                            color = Color(
                                0xFFF5A623
                            ), fontSize = 11.sp
                        )
                        else if (isAdminMember) Text(
                            stringResource(R.string.group_chat_admin),
                            color = Color(0xFFF5A623), fontSize = 11.sp
                        )
                    }
                    if (!isMe) {
                        Icon(
                            Icons.Default.ChevronRight,
                            null,
                            Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.5f)
                        )
                    }
                }
            }
            // The note appears only above ten members. With 14 members, ten rows are drawn and the
            // string resource receives 4. With exactly 10, no note is shown.
            if (group.memberPublicKeys.size > 10) {
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(
                        R.string.group_chat_more_members,
                        group.memberPublicKeys.size - 10
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
                )
            }
        }
    }
}
