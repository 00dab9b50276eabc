package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.launch

/**
 * Launches the download block in [scope] and suspends until the producer channel is closed.
 */
internal class zznn(
  private val scope: CoroutineScope,
  private val block: suspend (zznl) -> Unit,
) {
  suspend fun invoke(producerScope: ProducerScope<DownloadStatus>) {
    val model = zznl(producerScope)
    // The block runs in the outer scope rather than the producer's, so awaitClose below can
    // suspend while it works.
    val job = scope.launch { zznm(block, model, producerScope).invoke() }
    // Suspends until the channel closes; the zznk callback receives the launched job when that
    // happens.
    producerScope.awaitClose(zznk(job))
  }
}
