package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope

/*
 * STAND-IN for two small pieces of ML Kit GenAI Prompt's download flow
 * (com.google.mlkit:genai-prompt), which the Maven registry does not serve. Only what the
 * download block's runners (zznm, zznn) call is here.
 */

/** What a download block reports to: the producer of the download's status flow. */
internal class zznl(val producer: ProducerScope<DownloadStatus>)

/** Cancels the download block's job once the status flow's channel is closed. */
internal class zznk(private val job: Job) : () -> Unit {
  override fun invoke() {
    job.cancel()
  }
}
