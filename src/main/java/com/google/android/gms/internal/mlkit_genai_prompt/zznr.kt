package com.google.android.gms.internal.mlkit_genai_prompt

import android.graphics.Bitmap

import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.Candidate
import com.google.mlkit.genai.prompt.CountTokensResponse
import com.google.mlkit.genai.prompt.GenerateContentRequest
import com.google.mlkit.genai.prompt.GenerateContentResponse

import kotlin.math.min

/**
 * Static utilities for converting between the prompt API types and the internal inference types.
 */
internal object zznr {
  private const val MAX_INPUT_TEXT_LENGTH = 32000

  private const val MAX_IMAGE_DIMENSION: Int = 768

  // Scales the bitmap down so that its shorter side is at most MAX_IMAGE_DIMENSION,
  // recycling the original when a new bitmap was created.
  private fun minimizeBitmap(bitmap: Bitmap): Bitmap {
    val width: Int = bitmap.getWidth()
    val height: Int = bitmap.getHeight()

    val smallestDim: Int = min(width, height)
    // Images whose shorter side is already within the limit are returned as-is; this never
    // upscales.
    if (smallestDim <= MAX_IMAGE_DIMENSION) {
      return bitmap
    }

    // Calculate scale factor: we want min(w, h) to become MAX_IMAGE_DIMENSION
    val scaleFactor = MAX_IMAGE_DIMENSION.toFloat() / smallestDim.toFloat()

    // The conversion truncates, so 1536x1024 scales by 0.75 to 1152x768.
    val targetWidth = (width * scaleFactor).toInt()
    val targetHeight = (height * scaleFactor).toInt()

    val newBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, false)
    // The caller's bitmap is recycled once replaced and must not be used afterwards. If the same
    // instance comes back, it stays valid.
    if (newBitmap !== bitmap) {
      bitmap.recycle()
    }
    return newBitmap
  }

  /**
   * Converts a [GenerateContentRequest] to the inference request type [zzgt].
   */
  @JvmStatic
  @Throws(GenAiException::class)
  fun zzb(
    request: GenerateContentRequest,
    streamingCallback: StreamingCallback? = null,
    cachedContent: zzgp? = null,
  ): zzgt {
    val parts = mutableListOf<zzgn>()

    val promptPrefixText = request.promptPrefix?.textString ?: ""
    // This counts characters, not tokens: a 31,990-character prefix plus 20 characters of text is
    // 32,010 and throws. The prefix counts even when cachedContent keeps it out of the text part.
    val totalTokenCount = promptPrefixText.length + request.text.textString.length
    if (totalTokenCount > MAX_INPUT_TEXT_LENGTH) {
      throw GenAiException(
        "Input text length exceeds the limit. Please check the countTokens API.",
        null,
        12,
      )
    }

    // Convert image
    request.image?.bitmap?.let { imageBitmap ->
      parts.add(zzgn.zzh(0, minimizeBitmap(imageBitmap)))
    }

    // Combine prompt prefix (if any) and text in a single text part
    val combinedText = request.text.textString
    // With cachedContent, the prefix is left out of the text sent.
    val textPart =
      if (cachedContent == null) zzgn.zzi(0, promptPrefixText + combinedText)
      else zzgn.zzi(0, combinedText)

    // The text part always follows any image part.
    parts.add(textPart)

    return zzgt.zzt().apply {
      zzb(parts.toList())
      zzm(request.temperature)
      zzn(request.topK)
      zzj(emptyList())
      zzl(1)
      zzk(request.maxOutputTokens)
      zzg(2)
      zzf(2)
      zzc(request.candidateCount)
      zzh(request.seed)
      streamingCallback?.let { zzp(zznj(it)) }
      cachedContent?.let { zza(it) }
    }.zzo()
  }

  /**
   * Converts an inference result [zzgu] to a [GenerateContentResponse], keeping only the first
   * candidate for each distinct text.
   */
  @JvmStatic
  fun zzc(llmResult: zzgu): GenerateContentResponse {
    val sortedCandidates = llmResult.zzb().sortedWith(zznq())
    // distinctBy keeps the first occurrence, so the zznq order decides which duplicate text
    // survives.
    val uniqueCandidates = sortedCandidates.distinctBy { it.zzc() }

    val candidates =
      uniqueCandidates.map { candidate ->
        val licenseValue =
          when (candidate.zzb()) {
            0 -> 0
            1 -> 1
            else -> -100
          }

        Candidate.zza(candidate.zzc(), licenseValue)
      }

    return GenerateContentResponse.zza(candidates)
  }

  /**
   * Converts [zzcx] to a [CountTokensResponse].
   */
  fun zza(tokenInfo: zzcx): CountTokensResponse {
    return CountTokensResponse(tokenInfo.zza())
  }
}
