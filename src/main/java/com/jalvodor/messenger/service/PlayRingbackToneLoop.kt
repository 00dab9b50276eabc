package com.jalvodor.messenger.service

import android.media.ToneGenerator

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun EnhancedCallManager.playRingbackToneLoop(scope: CoroutineScope) {
        // Stops once the scope is cancelled or the state leaves RINGING, checked once per cycle.
        while (scope.isActive && _callState.value == CallState.RINGING) {
            // A null generator skips the tone but keeps the loop timing.
            ringbackToneGenerator?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1000)
            delay(4000) // Play the 1-second ring, then wait 4 seconds before playing it again
        }
    }
