/*
 * Runs one text-prompt generation on the provider's model and completes the future with its result
 * or its exception.
 */
package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

/** An internal helper class responsible for executing text-based content generation. */
internal class GenerateContentTextTask(
  private val completer: Completer<Any?>,
  private val modelHolder: GenerativeModelProvider,
  private val prompt: String,
) {
  suspend fun run() {
    try {
      // Reading the model is inside the try, so if obtaining it throws, that exception also fails
      // the future.
      val model = modelHolder.model
      val result = model.generateContent(prompt)
      completer.set(result)
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
