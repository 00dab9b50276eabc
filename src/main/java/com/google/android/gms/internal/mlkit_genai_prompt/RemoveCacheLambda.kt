/*
 * Runs a RemoveCacheBlock for the named entry through withContextIndexOf and returns its Boolean
 * result.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

internal suspend fun RemoveCacheLambda(
  name: String,
  cacheFileManager: CacheFileManager,
  context: Context,
): Boolean = cacheFileManager.withContextIndexOf(context, RemoveCacheBlock(name, cacheFileManager, context))
