package com.jalvodor.messenger.service

import android.media.ToneGenerator

import kotlinx.coroutines.delay

/**
 * Releases the generator after 300 ms; the caller must start the tone first.
 */
private suspend fun playConnectionLossBeep(toneGenerator: ToneGenerator) {
        delay(300) // Let the beep play before releasing the generator
        toneGenerator.release()
    }
