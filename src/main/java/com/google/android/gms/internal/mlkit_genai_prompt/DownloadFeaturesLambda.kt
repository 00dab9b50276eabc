/*
 * Downloads the features of a FeatureDownloader that report status 1, reporting progress to one
 * shared DownloadCallback. The major feature goes first when it needs a download; otherwise the
 * first eligible optional feature does, and optional features already marked failed are skipped.
 * The remaining features launch only after the deferred handed to the primary job settles. All
 * jobs share one atomic counter and the total, and the call suspends until every launched job
 * joins.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.util.Log
import com.google.mlkit.genai.common.DownloadCallback
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class DownloadFeaturesLambda(
    private val downloader: FeatureDownloader,
    private val callback: DownloadCallback,
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    // Shared by all jobs, so completions from concurrent coroutines are counted without races.
    val downloadedCount = AtomicInteger(0)
    val majorStatus = downloader.majorFeature.checkFeatureStatus()
    val needsDownloadMajor = majorStatus == 1
    val optionalToDownload = ArrayList<AbstractGenAiFeature<*, *, *>>()

    for (feature in downloader.optionalFeatures) {
      val status = feature.checkFeatureStatus()
      if (status == 1 &&
        downloader.failures[feature] != true
      ) {
        optionalToDownload.add(feature)
      }
    }

    // For example, the major feature at status 1 plus two eligible optional features gives 3; with
    // none eligible the callback completes at once.
    val totalCount = (if (needsDownloadMajor) 1 else 0) + optionalToDownload.size
    if (totalCount == 0) {
      callback.onDownloadCompleted()
      return
    }

    val initialDownloadStarted = CompletableDeferred<Unit>()
    val primaryFeature: AbstractGenAiFeature<*, *, *>
    val backgroundFeatures: List<AbstractGenAiFeature<*, *, *>>

    if (needsDownloadMajor) {
      primaryFeature = downloader.majorFeature
      backgroundFeatures = optionalToDownload
    } else {
      primaryFeature = optionalToDownload.first()
      backgroundFeatures = optionalToDownload.drop(1)
    }

    val jobs = mutableListOf<Job>()
    jobs.add(
      scope.launch {
        DeferredDownloadJob(
          downloader = downloader,
          modelConfig = primaryFeature,
          callback = callback,
          result = initialDownloadStarted,
          counter = downloadedCount,
          total = totalCount,
        ).start()
      }
    )

    if (backgroundFeatures.isNotEmpty()) {
      try {
        initialDownloadStarted.await()
      } catch (e: Exception) {
        Log.w("DownloadManager", "Primary download start failed: ${e.message}")
        // If the major feature fails to start, the primary job is cancelled and no background
        // downloads run; a failed optional primary still lets the rest launch.
        if (primaryFeature == downloader.majorFeature) {
          for (job in jobs) {
            job.cancel()
          }
          return
        }
      }
      for (feature in backgroundFeatures) {
        jobs.add(
          scope.launch {
            CountingDownloadCallbackJob(
              downloader = downloader,
              modelConfig = feature,
              callback = callback,
              counter = downloadedCount,
              total = totalCount,
            ).start()
          }
        )
      }
    }
    for (job in jobs) {
      job.join()
    }
  }
}
