/*
 * Writes a debug log entry saying sessions were cleared, or logs an error message if that call
 * throws.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.util.Log

private fun clearSessionsLog() {
    try {
        Log.d("SettingsViewModel", "Sessions cleared")
    } catch (e: Exception) {
        Log.e("SettingsViewModel", "Error clearing sessions: ${e.message}")
    }
}
