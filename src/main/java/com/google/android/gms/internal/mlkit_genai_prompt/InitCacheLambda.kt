/*
 * Runs an InitCacheBlock, built from the same manager and context, through the manager's
 * withContextIndexOf.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

internal suspend fun InitCacheLambda(
  cacheFileManager: CacheFileManager,
  context: Context,
) {
  cacheFileManager.withContextIndexOf(context, InitCacheBlock(cacheFileManager, context))
}
