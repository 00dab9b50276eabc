package com.jalvodor.messenger.service

import android.util.Log

/** Sends the wake pushes for an outgoing call; a failure of either is logged and ignored. */
internal class EnhancedCallManagerStartCall4(private val manager: EnhancedCallManager, private val recipientPublicKey: String, private val callId: String, private val isVideoCall: Boolean) {
    suspend operator fun invoke() {
        // Both pushes share one try block, so if the VoIP push throws, the FCM wake push is
        // skipped.
        try {
            // 1. VoIP data push
            manager.vpsClient.sendVoIPPush(
                recipientPublicKey = recipientPublicKey,
                callerPublicKey = manager.myPublicKey,
                callerName = manager.myDisplayName,
                callId = callId,
                isVideoCall = isVideoCall
            )

            // 2. FCM call-wake push
            manager.vpsClient.sendFcmCallWake(
                recipientPublicKey = recipientPublicKey,
                callerPublicKey = manager.myPublicKey,
                callerName = manager.myDisplayName,
                callId = callId,
                isVideoCall = isVideoCall
            )
        } catch (e: Exception) {
            // Exceptions are logged and not rethrown, so invoke returns normally either way.
            Log.w("EnhancedCallManager", "⚠️ Wake push failed (non-fatal): ${e.message}")
        }
    }
}
