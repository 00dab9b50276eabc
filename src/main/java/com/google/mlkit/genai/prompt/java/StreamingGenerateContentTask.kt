/*
 * Runs one streaming generation for a full request. The request and callback go to the model's
 * generateContent together, and only the value that call returns, or any Exception it throws,
 * completes the future.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest

/**
 * An internal helper class responsible for executing streaming content generation for the Java API.
 */
internal class StreamingGenerateContentTask(
  private val completer: Completer<Any?>,
  private val modelHolder: GenerativeModelProvider,
  private val request: GenerateContentRequest,
  private val callback: StreamingCallback,
) {
  suspend fun run() {
    try {
      val model = modelHolder.model
      val result = model.generateContent(request, callback)
      completer.set(result)
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
