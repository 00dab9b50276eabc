/*
 * Outcome of an export: a Uri on success, or an error message.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.net.Uri

sealed class ExportResult {
    data class Success(val uri: Uri) : ExportResult()
    data class Error(val message: String) : ExportResult()
}
