/*
 * Starts one feature download through FeatureDownloader. It passes the caller's callback directly,
 * and also wrapped in a CountingDownloadCallback that carries the shared counter and total.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadCallback
import java.util.concurrent.atomic.AtomicInteger

/** Starts a feature download without a start signal. */
internal class CountingDownloadCallbackJob(
  private val downloader: FeatureDownloader,
  private val modelConfig: AbstractGenAiFeature<*, *, *>,
  private val callback: DownloadCallback,
  private val counter: AtomicInteger,
  private val total: Int,
) {
  suspend fun start() {
    // No startedDeferred argument is given here. The counter and total reach the downloader only
    // through the wrapping callback.
    downloader.downloadFeature(
      modelConfig,
      this.callback,
      callback = CountingDownloadCallback(counter, total, callback),
    )
  }

  companion object {
    const val INITIAL_STATE = 0
  }
}
