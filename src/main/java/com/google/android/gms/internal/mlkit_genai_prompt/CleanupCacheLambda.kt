/*
 * Calls readIndex on the cache manager for the given context and discards any result.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

internal suspend fun CleanupCacheLambda(
  cacheFileManager: CacheFileManager,
  context: Context,
) {
  cacheFileManager.readIndex(context)
}
