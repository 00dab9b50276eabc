/*
 * Captures microphone audio in a loop while the call is IN_CALL or CONNECTING and audio is not
 * stopping, passing each chunk to manager.sendAudio; reads are serialized through audioRecordLock.
 */
package com.jalvodor.messenger.service

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/** Coroutine - reads from AudioRecord and sends; waits 5 ms when nothing was sent. */
internal class EnhancedCallManagerStartAudio1(private val manager: EnhancedCallManager) {
    suspend operator fun invoke(scope: CoroutineScope) {
        val buffer = ByteArray(960 * 2)
        while (scope.isActive && !manager.audioStopping && manager._callState.value in listOf(CallState.IN_CALL, CallState.CONNECTING)) {
            val read =
                synchronized(manager.audioRecordLock) {
                    // A missing recorder or a thrown read both yield -1, so the loop idles rather
                    // than exits.
                    try { manager.audioRecord?.read(buffer, 0, buffer.size) ?: -1 } catch (e: Exception) { Log.w("EnhancedCallManager", "AudioRecord read failed: ${e.message}"); -1 }
                }
            // copyOf(read) gives sendAudio its own array, so the reused buffer can be refilled
            // next pass; muted or empty reads wait 5 ms.
            if (read > 0 && !manager._isMuted.value) manager.sendAudio(buffer.copyOf(read))
            else kotlinx.coroutines.delay(5)
        }
    }
}
