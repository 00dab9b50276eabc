package com.google.android.gms.internal.mlkit_genai_prompt

/**
 * This never actually suspends despite the modifier, so it returns immediately.
 */
private suspend fun featureStatusContinuation(aiCorePromptClient: zzou): Int {
  // Fixed status value; the client is not queried.
  return 4352
}
