package com.google.mlkit.genai.prompt.java

import androidx.concurrent.futures.CallbackToFutureAdapter.Completer

/** An internal helper class responsible for retrieving the base model name. */
internal class BaseModelNameTask(
  private val completer: Completer<Any?>,
  private val modelHolder: GenerativeModelProvider,
) {
  /**
   * Any exception, including one from reading the model, fails the future instead of escaping the
   * coroutine.
   */
  suspend fun run() {
    try {
      val model = modelHolder.model
      val result = model.getBaseModelName()
      completer.set(result)
    } catch (e: Exception) {
      completer.setException(e)
    }
  }
}
