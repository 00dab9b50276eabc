/*
 * Runs one streaming generation from a prompt string, forwarding the callback to the model and
 * completing the future with the result or exception.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.mlkit.genai.common.StreamingCallback

/** An internal helper class responsible for executing streaming text-based content generation. */
internal class StreamingGenerateContentTextTask(
  private val completer: Completer<Any?>,
  private val modelHolder: GenerativeModelProvider,
  private val prompt: String,
  private val callback: StreamingCallback,
) {
  suspend fun run() {
    try {
      val model = modelHolder.model
      val result = model.generateContent(prompt, callback)
      completer.set(result)
    } catch (e: Exception) {
      // CancellationException extends Exception, so a cancelled coroutine also ends here and fails
      // the future instead of propagating.
      completer.setException(e)
    }
  }
}
