/*
 * Draws the inside of the button that reveals or hides the recovery key. The icon and the label
 * both follow one shared Boolean state. Because that state is read during composition, any change
 * to showRecoveryKey recomposes this content, so the icon and text stay in step.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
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
 * OutlinedButton icon and label for the recovery key visibility toggle.
 */
internal class VisibilityToggleContent(private val showRecoveryKey: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // When the key is shown, the crossed-out eye is drawn; when it is hidden, the plain eye is
        // drawn. The icon has no content description, so the label beside it is what carries the
        // meaning.
        Icon(
            imageVector = if (showRecoveryKey.value) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(4.dp))
        // Uses the same flag as the icon: when showRecoveryKey is true, the label is the hide
        // text, and when it is false, the label is the reveal text.
        Text(
            stringResource(if (showRecoveryKey.value) R.string.key_backup_hide else R.string.key_backup_reveal_key),
            fontSize = 13.sp
        )
    }
}
