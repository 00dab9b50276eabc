package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.channels.ProducerScope

/**
 * Runs the download block; any failure is sent as [DownloadStatus.DownloadFailed] and closes
 * the producer channel.
 */
internal class zznm(
  private val block: suspend (zznl) -> Unit,
  private val model: zznl,
  private val scope: ProducerScope<DownloadStatus>,
) {
  suspend fun invoke() {
    try {
      block.invoke(model)
    } catch (e: Throwable) {
      // A GenAiException is kept as is. Any other throwable is wrapped with error code 0, and its
      // message falls back to "Unknown error" when null.
      val downloadError =
        (e as? GenAiException) ?: GenAiException(e.message ?: "Unknown error", e, 0)
      // trySend does not suspend, so the failure status is delivered only if the channel can
      // accept it. Closing with the error ends the stream for collectors.
      scope.trySend(DownloadStatus.DownloadFailed(downloadError))
      scope.close(downloadError)
    }
  }
}
