package com.jalvodor.messenger.service

/**
 * Continuation of sendVideoToggleSignal; re-enters it when resumed.
 */
internal class EnhancedCallManagerSendVideoToggleSignal1(private val manager: EnhancedCallManager) {
    suspend operator fun invoke() {
        // Re-enters with a fixed argument of 0 every time.
        manager.sendVideoToggleSignal(0)
    }
}
