/*
 * Suspends on the client's countTokens for the request and returns its result unchanged.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import com.google.mlkit.genai.prompt.GenerateContentRequest

private suspend fun countTokensContinuation2(promptClient: zzou, request: GenerateContentRequest) =
  promptClient.countTokens(request);
