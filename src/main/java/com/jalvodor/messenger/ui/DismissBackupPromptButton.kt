/*
 * Wraps the caller's button content in a text button whose click calls dismissBackupPrompt on the
 * given view model.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jalvodor.messenger.ui.viewmodel.MainViewModel

@Composable
fun DismissBackupPromptButton(viewModel: MainViewModel, content: @Composable RowScope.() -> Unit) {
    // Remembered per view model so recompositions reuse the same click lambda.
    val onDismiss: () -> Unit = remember(viewModel) { { viewModel.dismissBackupPrompt() } }
    TextButton(onClick = onDismiss, content = content)
}
