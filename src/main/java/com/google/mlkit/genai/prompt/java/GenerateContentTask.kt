package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import com.google.mlkit.genai.prompt.GenerateContentRequest

/** An internal helper class responsible for executing content generation for the Java API. */
internal class GenerateContentTask(
  private val completer: Completer<Any?>,
  private val modelHolder: GenerativeModelProvider,
  private val request: GenerateContentRequest,
) {
  /**
   * Settles the completer exactly once, with the result or the exception, so the future handed to
   * Java callers never stays pending on failure.
   */
  suspend fun run() {
    try {
      // Reading the model inside the try routes a failure to obtain it to the future as well.
      val model = modelHolder.model
      val result = model.generateContent(request)
      completer.set(result)
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
