package com.jalvodor.messenger.ui.viewmodel

import android.util.Log

/**
 * Send a call summary to the peer as a regular text message.
 */
suspend fun sendCallSummary(viewModel: MainViewModel, peerPublicKey: String, content: String) {
    // Failures are logged and not rethrown, so a failed summary never reaches the caller.
    try {
        viewModel.messageRepository.sendTextMessage(peerPublicKey, content)
        Log.d("MainViewModel", "📞 Call summary sent to $peerPublicKey")
    } catch (e: Exception) {
        Log.e("MainViewModel", "Failed to send call summary: ${e.message}")
    }
}
