/*
 * Renders a group's invite panel: a header row, a QR image made from a link built from the group's
 * id, a hint line, and a button that copies that same link. The QR bitmap is remembered per group
 * id, so it is rebuilt only when the id changes. Pressing the button sets a local copied flag that
 * drives the button label. An effect keyed on that flag passes it, with a setter, to
 * resetCopiedState.
 */
package com.jalvodor.messenger.ui.screens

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
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.Group

@Composable
internal fun GroupChatInviteContent(group: Group) {
    Column(
        modifier = Modifier.padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.QrCode2,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = BrandColor
            )
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.group_chat_invite_to_group), fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(12.dp))

        val inviteLink = "oshi://group/${group.id}"
        // Keying on group.id, the only input to inviteLink, keeps the cached bitmap in step with
        // the link across recompositions.
        val qrBitmap = remember(group.id) { generateGroupQRCode(inviteLink) }
        // When generation returns null, no card is drawn, and the hint text and copy button follow
        // straight after the header spacing.
        qrBitmap?.let {
            Card(
                modifier = Modifier.size(180.dp),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                QrCardContent(it)
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(stringResource(R.string.group_chat_scan_to_join), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        val clipboardManager = LocalClipboardManager.current
        // Only the button's click sets this to true; it is remembered across recompositions of
        // this call.
        var copied by remember { mutableStateOf(false) }
        OutlinedButton(
            onClick = {
                clipboardManager.setText(AnnotatedString(inviteLink))
                copied = true
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            CopyButtonLabel(copied = copied)
        }
        // The effect restarts each time copied changes, handing resetCopiedState the current value
        // and a setter that writes back into copied.
        LaunchedEffect(copied) { resetCopiedState(copied) { copied = it } }
    }
}
