package com.jalvodor.messenger.service

/** Continuation of startCall; re-enters it when resumed. */
internal class EnhancedCallManagerStartCall1(private val manager: EnhancedCallManager) {
    /**
     * Re-enters startCall with null, null and false, not the original arguments.
     */
    suspend operator fun invoke() = manager.startCall(null, null, false)
}
