/*
 * A single composable that reads one string resource in the current configuration and shows it as
 * plain text.
 */
package com.jalvodor.messenger.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.jalvodor.messenger.R

/** Label of the backup prompt's confirm button. */
@Composable
fun BackupPromptLabel() {
    Text(stringResource(R.string.backup_prompt_back_up_now))
}
