/*
 * Shows a fixed recovery key string as monospace text. It is meant to be called inside a
 * ColumnScope, such as a card's content.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Displays the recovery key in monospace font inside a card.
 */
internal class RecoveryKeyText(private val recoveryKey: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Monospace gives every character the same width, which makes a long key easier to
        // compare. fillMaxWidth lets the text wrap across the column, inside 12 dp of padding.
        Text(
            text = recoveryKey,
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth()
        )
    }
}
