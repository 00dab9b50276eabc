/*
 * Runs the same passphrase-based export as the copy action. Instead of using the clipboard, it
 * stores the Base64 result in shared state and raises a flag that opens the QR dialog. Busy, error
 * and result states belong to the caller.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.jalvodor.messenger.R

/**
 * Exports the key encrypted with the user's passphrase and shows it in the QR dialog.
 */
internal class ExportKeyAction(
    private val context: Context,
    private val isExporting: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val passphrase: MutableState<String>,
    private val encryptedKeyBase64: MutableState<String>,
    private val showQRDialog: MutableState<Boolean>
) {
    suspend fun export() {
        isExporting.value = true
        errorMessage.value = null
        try {
            val encrypted = exportEncryptedKey(context, passphrase.value)
            // If exportEncryptedKey throws, neither the stored text nor the dialog flag changes,
            // so a failed export does not open the dialog.
            encryptedKeyBase64.value = encrypted
            showQRDialog.value = true
        } catch (e: Exception) {
            Log.e("KeyBackupScreen", "Export failed: ${e.message}", e)
            // The message comes from a formatted string resource that takes the exception message
            // as its argument; that message may be null.
            errorMessage.value = context.getString(R.string.key_backup_export_failed, e.message)
        } finally {
            // Runs whether the export succeeded or threw, so the busy flag is cleared either way.
            isExporting.value = false
        }
    }
}
