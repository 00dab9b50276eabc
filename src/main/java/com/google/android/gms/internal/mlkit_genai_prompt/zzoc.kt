package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

import com.google.mlkit.genai.prompt.GenerationConfig

internal object zzoc {
  // Maps the inference mode to its feature code.
  fun GenerationConfig?.zza(
    inferenceMode: zzng = zzng.INFERENCE_WITHOUT_CACHE
  ): Int {
    // This relies on zzng declaration order, so reordering its constants changes the returned
    // feature codes.
    return when (inferenceMode.ordinal) {
      0 -> 636
      1 -> 643
      2 -> 644
      else -> throw NoWhenBranchMatchedException()
    }
  }

  // Context held by the lazy value of zzou
  fun zzb(): Context {
    return zzou.zzq().value as Context
  }
}
