/*
 * Waits 45 seconds, then ends the call as NO_ANSWER if still ringing.
 */
package com.jalvodor.messenger.service

import kotlinx.coroutines.delay

internal suspend fun EnhancedCallManager.endUnansweredCall() {
    delay(45_000)
    if (_callState.value == CallState.RINGING) {
        endCall(CallEndReason.NO_ANSWER)
    }
}
