/*
 * Builds telemetry events for a prompt session and hands each one to a logger: session creation,
 * inference success or failure, token counting success or failure, and close. The constructor
 * fixes one generation-mode config in zzb and one logger in zzc, and every method reuses both.
 * Each method wraps its payload in a zzacg event and sends it through zzc.zzc with an event code
 * from zzh. That code depends on the processor type given at construction.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse
import com.google.mlkit.genai.prompt.GenerationConfig
import java.time.Duration

/**
 * Implementation of [zzajd] that logs prompt session events (create, inference, token counting
 * and close) through the "genai-prompt" logger.
 */
class zzni(options: GenerationConfig, processorType: zzph) :
  zzajd {
  /**
   * Used only to pick event codes in zzh.
   */
  private val zza: zzph = processorType

  /**
   * Built once with regenerative mode and attached to every event this class emits, so all events
   * of one session share it.
   */
  private val zzb: zzagh

  private val zzc: zzajw

  init {
    zzb = zzage().apply {
      zza(zzagf.GENERATION_MODE_REGENERATIVE)
    }.zzc()
    zzc = zzakf.zzb("genai-prompt")
  }

  // Number of input characters: prompt prefix plus request text.
  private fun zzg(request: GenerateContentRequest): Int {
    // A null prefix, or a prefix with null text, counts as 0, so prefix "ab" with text "hello"
    // gives 7.
    val prefixTextLength = request.promptPrefix?.textString?.length ?: 0
    val textLength = request.text.textString.length
    return prefixTextLength + textLength
  }

  override fun zzd() {
    val promptEvent = zzacg().apply {
      zze(zzafv().apply { zza(this@zzni.zzb) }.zzb())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.CREATE)
    )
  }

  override fun zzf(
    commonEventBuilder: zzagl,
    input: Any?,
    output: Any?
  ) {
    // Both casts throw if the caller passes other types, so input must be the request and output
    // its response.
    val request = input as GenerateContentRequest
    val response = output as GenerateContentResponse
    val list = mutableListOf<zzafo>()
    request.image?.let {
      // An image is counted by pixel area, so 100 by 50 records 5000, and its entry comes before
      // the text entry.
      val imageTokenCount = it.height * it.width
      list.add(
        zzafl().apply {
          zza(zzafm.MODALITY_TYPE_IMAGE)
          zzb(imageTokenCount.toLong())
        }.zze()
      )
    }

    // These are the same lengths zzg sums, so the text entry's total always equals its token value
    // and the prefix share is recorded apart.
    val prefixTextLength = request.promptPrefix?.textString?.length ?: 0
    val textLength = request.text.textString.length
    list.add(
      zzafl().apply {
        zza(zzafm.MODALITY_TYPE_TEXT)
        zzb(this@zzni.zzg(request).toLong())
        zzc(
          zzaha().apply {
            zzb(prefixTextLength + textLength)
            zza(prefixTextLength)
          }.zzc()
        )
      }.zze()
    )

    val promptEvent = zzacg().apply {
      zzf(zzafy().apply {
        zza(this@zzni.zzb)
        zzb(
          zzagb().apply {
            zzf(request.temperature)
            zze(request.seed)
            zzg(request.topK)
            zzb(request.candidateCount)
            zzd(request.maxOutputTokens)
            zzc(zzim.zzj(list))
          }.zzh()
        )
        commonEventBuilder.zze(this@zzni.zzg(request))
        // Output size is the longest candidate text, with null text as 0 and no candidates giving
        // 0, so lengths 3 and 10 record 10.
        commonEventBuilder.zzh(response.candidates.maxOfOrNull { it.text?.length ?: 0 } ?: 0)
        zzc(commonEventBuilder.zzi())
      }.zzd())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.INFERENCE)
    )
  }

  /**
   * The failure path records only the job id and the mapped error code, with no request details,
   * under the same inference event code.
   */
  override fun zze(jobId: Int, @GenAiException.ErrorCode errorCode: Int) {
    val promptEvent = zzacg().apply {
      zzf(zzafy().apply {
        zza(this@zzni.zzb)
        zzc(
          zzagl().apply {
            zzc(jobId)
            zzb(zzajc.zza(errorCode))
          }.zzi()
        )
      }.zzd())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.INFERENCE)
    )
  }

  override fun zzc(
    commonEventBuilder: zzagl,
    input: Any?,
    tokenCount: Int,
    duration: Duration?
  ) {

    val request = input as GenerateContentRequest
    // Latency is set in milliseconds only when a duration is given; otherwise the builder keeps
    // whatever it already holds.
    duration?.let { commonEventBuilder.zzg(it.toMillis()) }
    val promptEvent = zzacg().apply {
      zzd(zzafs().apply {
        zza(this@zzni.zzb)
        zzc(tokenCount)
        commonEventBuilder.zze(this@zzni.zzg(request))
        zzb(commonEventBuilder.zzi())
      }.zzd())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.COUNT_TOKENS)
    )
  }

  /**
   * Token-count failure mirrors the inference failure path but nests the result in the token-count
   * event.
   */
  override fun zzb(jobId: Int, @GenAiException.ErrorCode errorCode: Int) {
    val promptEvent = zzacg().apply {
      zzd(zzafs().apply {
        zza(this@zzni.zzb)
        zzb(
          zzagl().apply {
            zzc(jobId)
            zzb(zzajc.zza(errorCode))
          }.zzi()
        )
      }.zzd())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.COUNT_TOKENS)
    )
  }

  override fun zza() {
    val promptEvent = zzacg().apply {
      zzc(zzafp().apply { zza(this@zzni.zzb) }.zzb())
    }
    zzc.zzc(
      zzajx.zze(promptEvent),
      zzh(zza, zznh.CLOSE)
    )
  }

  companion object {
    // Maps the processor type and the kind of request to the event code that is logged.
    private fun zzh(
      processorType: zzph,
      requestType: zznh
    ): zzacf = when (processorType) {
      // Only INFERENCE_WITHOUT_CACHE maps to the plain codes, and every other processor type takes
      // the cache branch below.
      zzph.INFERENCE_WITHOUT_CACHE -> when (requestType) {
        zznh.CREATE -> zzacf.SAPI_PROMPT_CREATE
        zznh.INFERENCE -> zzacf.SAPI_PROMPT_INFERENCE
        zznh.COUNT_TOKENS -> zzacf.SAPI_PROMPT_COUNT_TOKENS
        zznh.CLOSE -> zzacf.SAPI_PROMPT_CLOSE
      }

      else -> when (requestType) {
        zznh.CREATE -> zzacf.SAPI_PROMPT_INFERENCE_WITH_CACHE_CREATE
        zznh.INFERENCE -> zzacf.SAPI_PROMPT_INFERENCE_WITH_CACHE_INFERENCE
        // Token counting logs the same code in both branches, so cached and uncached sessions are
        // not told apart here.
        zznh.COUNT_TOKENS -> zzacf.SAPI_PROMPT_COUNT_TOKENS
        zznh.CLOSE -> zzacf.SAPI_PROMPT_INFERENCE_WITH_CACHE_CLOSE
      }
    }
  }
}
