/*
 * Runs the client's warmup, then completes the future with null, or with the exception if warmup
 * throws.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import androidx.concurrent.futures.CallbackToFutureAdapter

private suspend fun warmupContinuation(promptClient: zzou, completer: CallbackToFutureAdapter.Completer<Any?>) {
  try {
    promptClient.warmup()
    completer.set(null)
  } catch (t: Exception) {
    completer.setException(t)
  }
  return
}
