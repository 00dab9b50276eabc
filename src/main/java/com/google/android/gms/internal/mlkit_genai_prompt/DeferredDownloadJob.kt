package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred

/** Starts a feature download, passing [result] to the downloader as its start signal. */
internal class DeferredDownloadJob(
  private val downloader: FeatureDownloader,
  private val modelConfig: AbstractGenAiFeature<*, *, *>,
  private val callback: DownloadCallback,
  private val result: CompletableDeferred<Unit>,
  private val counter: AtomicInteger,
  private val total: Int,
) {
  suspend fun start() {
    // Unlike the counting job, this passes result as the start signal, and wraps the callback in
    // a retrying one.
    downloader.downloadFeature(
      modelConfig,
      this.callback,
      startedDeferred = result,
      callback = RetryingDownloadCallback(counter, total, callback),
    )
  }

  /**
   * Not read anywhere in this class.
   */
  companion object {
    const val INITIAL_STATE = 0
  }
}
