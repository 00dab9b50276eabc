package com.jalvodor.messenger.service

import com.jalvodor.messenger.network.vps.CallSignal

/** Handle incoming call signal from VPS */
internal class EnhancedCallManagerStartCall3_1(private val manager: EnhancedCallManager, private val signal: CallSignal) {
    /**
     * Suspends in handleCallSignal and returns its result.
     */
    suspend operator fun invoke() = manager.handleCallSignal(signal)
}
