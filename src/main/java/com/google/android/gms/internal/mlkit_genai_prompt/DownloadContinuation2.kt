/*
 * Collects the client's download flow with a zzoj built from the callback, completing the future
 * once collection ends.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

import com.google.mlkit.genai.common.DownloadCallback

private suspend fun downloadContinuation2(promptClient: zzou, completer: CallbackToFutureAdapter.Completer<Any?>, callback: DownloadCallback) {
    try {
        promptClient.download().collect(zzoj(callback))
        // Reached only after the flow finishes without throwing; any exception goes to
        // setException instead.
        completer.set(null)
    } catch (t: Exception) {
        completer.setException(t)
    }

    return
}
