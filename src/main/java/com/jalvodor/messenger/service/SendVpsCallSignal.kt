/*
 * Sends a call signal to a recipient's public key through the VPS client and logs the outcome.
 */
package com.jalvodor.messenger.service

import android.util.Log

import com.jalvodor.messenger.network.vps.CallSignal

internal suspend fun EnhancedCallManager.sendVpsCallSignal(
    recipientPublicKey: String,
    signal: CallSignal
) {
    // Send errors are caught here, so callers never see whether the signal failed.
    try {
        vpsClient.sendCallSignal(recipientPublicKey, signal)
        Log.d("EnhancedCallManager", "📞 Call request sent via VPS")
    } catch (e: Exception) {
        Log.e("EnhancedCallManager", "❌ Failed to send VPS call signal: ${e.message}")
    }
}
