package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope

class FeatureDownloader(
  val majorFeature: AbstractGenAiFeature<*, *, *>,
  val optionalFeatures: List<AbstractGenAiFeature<*, *, *>>
) {
  /**
   * A feature mapped to true is skipped by DownloadFeaturesLambda and counts as status 0 in
   * computeStatus. The shown code never removes entries.
   */
  val failures = mutableMapOf<AbstractGenAiFeature<*, *, *>, Boolean>()

  /**
   * Downloads [feature]. A [GenAiException] is not thrown but recorded as a failure, passed to
   * [startedDeferred] and followed by a call to [callback].
   */
  suspend fun downloadFeature(
    feature: AbstractGenAiFeature<*, *, *>,
    downloadCallback: DownloadCallback,
    isOptional: Boolean = false,
    startedDeferred: CompletableDeferred<Unit>? = null,
    callback: () -> Unit,
  ) {
    attemptDownload(feature, downloadCallback, isOptional, startedDeferred, callback)
  }

  /**
   * Reports a download failure for a specific feature.
   *
   * This method logs the failure, marks the feature as failed in the internal state, and notifies
   * the provided [DownloadCallback] if the failed feature is the [majorFeature].
   */
  fun reportFailure(
    feature: AbstractGenAiFeature<*, *, *>,
    e: GenAiException,
    downloadCallback: DownloadCallback
  ) {
    recordFailure(feature, e, downloadCallback)
  }

  private suspend fun attemptDownload(
    feature: AbstractGenAiFeature<*, *, *>,
    downloadCallback: DownloadCallback,
    isOptional: Boolean = false,
    startedDeferred: CompletableDeferred<Unit>? = null,
    callback: () -> Unit
  ) {
    try {
      feature.downloadFeature(
        FailureCallback(
          isOptional = isOptional,
          downloadCallback = downloadCallback,
          startedDeferred = startedDeferred,
          downloader = this,
          feature = feature,
          callback = callback
        )
      )
    } catch (e: GenAiException) {
      // A start failure is recorded first, then the start signal is failed, then callback runs, so
      // waiters see the failure already in failures.
      recordFailure(feature, e, downloadCallback)
      // Completing exceptionally releases whoever awaits the start signal instead of leaving it
      // pending.
      startedDeferred?.completeExceptionally(e)
      callback()
    }
  }

  private fun recordFailure(
    feature: AbstractGenAiFeature<*, *, *>,
    e: GenAiException,
    downloadCallback: DownloadCallback
  ) {
    failures[feature] = true
    Log.w("DownloadManager", "Failed to download feature: $feature", e)
    // Only a failure of the major feature reaches onDownloadFailed. Optional failures are only
    // logged and recorded.
    if (feature == majorFeature) {
      downloadCallback.onDownloadFailed(e)
    }
  }

  fun isFeatureFailed(feature: AbstractGenAiFeature<*, *, *>): Boolean = failures[feature] == true

  // 0 if the major feature reports 0; otherwise 1 if any feature reports 1, else 2 if any reports 2,
  // else 3. Failed optional features count as 0.
  internal suspend fun computeStatus(): Int {
    val majorStatus = majorFeature.checkFeatureStatus()
    // Returns early without querying any optional feature.
    if (majorStatus == 0) {
      return 0
    }
    val statuses =
      optionalFeatures.map { feature ->
        if (failures[feature] == true) 0
        else feature.checkFeatureStatus()
      }

    return when {
      // For example, major 3 with optionals [2, 0] gives 2, and major 2 with optionals [1] gives
      // 1.
      majorStatus == 1 || statuses.contains(1) -> 1
      majorStatus == 2 || statuses.contains(2) -> 2
      else -> 3
    }
  }

  internal suspend fun downloadAll(callback: DownloadCallback) {
    // coroutineScope suspends until every launched child finishes, and a child that throws cancels
    // its siblings.
    coroutineScope { DownloadFeaturesLambda(this@FeatureDownloader, callback).invoke(this) }
  }
}
