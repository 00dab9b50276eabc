/*
 * Exports the key encrypted with the passphrase and puts it on the clipboard. Progress, error and
 * success are reported through MutableState holders that the caller owns and reads. copy()
 * suspends, so it has to run in a coroutine.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/**
 * Exports the key encrypted with the user's passphrase and copies it to the clipboard.
 */
internal class CopyKeyAction(
    private val context: Context,
    private val clipboardManager: ClipboardManager,
    private val isExporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val passphrase: MutableState<String>,
    private val showCopied: MutableState<Boolean>
) {
    suspend fun copy() {
        isExporting.value = true
        // Clears any earlier error, so a failure followed by a successful retry leaves no stale
        // message.
        errorMessage.value = null
        try {
            val encrypted = exportEncryptedKey(context, passphrase.value)
            clipboardManager.setText(AnnotatedString(encrypted))
            // Set only after setText returns without throwing.
            showCopied.value = true
        } catch (e: Exception) {
            Log.e("KeyBackupScreen", "Export failed: ${e.message}", e)
            errorMessage.value = "Export failed: ${e.message}"
        } finally {
            // The in-progress flag is reset on both success and failure.
            isExporting.value = false
        }
    }
}
