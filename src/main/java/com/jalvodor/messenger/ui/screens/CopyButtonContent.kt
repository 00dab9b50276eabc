/*
 * Draws the inside of the recovery key copy button: an 18 dp icon, a 4 dp gap and a label. The
 * label depends on a shared Boolean state. Because that state is read during composition, setting
 * it anywhere else recomposes this content with the new text.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R

/**
 * OutlinedButton icon and label for the recovery key copy-to-clipboard button.
 */
internal class CopyButtonContent(private val recoveryKeyCopied: MutableState<Boolean>) {
    /**
     * An extension operator on RowScope, so an instance can be called inside a Row-based content
     * slot such as a button's.
     */
    @Composable
    operator fun RowScope.invoke() {
        Icon(
            imageVector = Icons.Default.ContentCopy,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        // If recoveryKeyCopied is true, the label shows the copied-to-clipboard text; if false, it
        // shows the plain copy label.
        Text(
            stringResource(if (recoveryKeyCopied.value) R.string.key_backup_copied_clipboard else R.string.copy),
            fontSize = 13.sp
        )
    }
}
