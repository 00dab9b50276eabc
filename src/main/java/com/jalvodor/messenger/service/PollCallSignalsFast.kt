package com.jalvodor.messenger.service

import android.util.Log

import kotlinx.coroutines.delay

/**
 * Fast poll for call signals while ringing.
 * Polls every 2 seconds, at most 23 times, to catch incoming signals quickly.
 */
internal suspend fun EnhancedCallManager.pollCallSignalsFast() {
    var pollCount = 0
    // 23 polls of 2 seconds give about 46 seconds, slightly past the 45-second unanswered-call
    // timeout.
    val maxPolls = 23 // ~45 seconds at 2-second intervals

    while (_callState.value == CallState.RINGING && pollCount < maxPolls) {
        delay(2000) // Poll every 2 seconds

        // The state may have left RINGING during the two-second delay, so it is rechecked before
        // polling to avoid handling stale signals.
        if (_callState.value != CallState.RINGING) break

        try {
            val signals = vpsClient.pollCallSignals()
            for (signal in signals) {
                handleCallSignal(signal)
            }
            if (signals.isNotEmpty()) {
                Log.d("EnhancedCallManager", "📞 Fast poll #${pollCount + 1}: ${signals.size} signal(s) received")
            }
        } catch (e: Exception) {
            Log.w("EnhancedCallManager", "Fast poll #${pollCount + 1} failed: ${e.message}")
        }

        // Counted even when a poll throws, so repeated failures still end the loop after 23
        // attempts.
        pollCount++
    }
}
