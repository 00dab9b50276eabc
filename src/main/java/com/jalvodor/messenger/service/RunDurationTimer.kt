/*
 * Counts call duration in seconds while IN_CALL, waits through CONNECTING, and stops in any other
 * state.
 */
package com.jalvodor.messenger.service

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun EnhancedCallManager.runDurationTimer() {
    while (currentCoroutineContext().isActive) {
        val state = _callState.value
        if (state == CallState.IN_CALL || state == CallState.CONNECTING) {
            delay(1000)
            // Rechecking after the delay keeps a call that just ended from gaining an extra
            // second.
            if (_callState.value == CallState.IN_CALL) {
                _callDuration.value = _callDuration.value + 1
            }
        } else {
            break
        }
    }
}
