/*
 * Supplies a single composable that turns the backup prompt into an action, clearing the prompt
 * through the view model and opening the key backup screen in the same click.
 */
package com.jalvodor.messenger.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MainViewModel

/** Button that dismisses the backup prompt and navigates to the key backup screen. */
@Composable
fun BackupPromptButton(
    viewModel: MainViewModel,
    navController: NavHostController,
) {
    // The prompt is dismissed before navigation starts, so both steps happen on every tap.
    Button(
        onClick = {
            viewModel.dismissBackupPrompt()
            navController.navigate("keyBackup")
        },
        colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple),
    ) {
        // The text comes from its own composable, while this button sets only the click behavior
        // and the purple color.
        BackupPromptLabel()
    }
}
