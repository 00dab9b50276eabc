package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context

/** Runs [putInSnapshot] on the index, then writes the index back and returns the block's result. */
internal suspend fun <T> SaveIndexLambda(
  putInSnapshot: suspend (MutableMap<String, CacheEntry>) -> T,
  index: MutableMap<String, CacheEntry>,
  cacheFileManager: CacheFileManager,
  context: Context,
): T {
  val result = putInSnapshot(index)
  // The index is written even when the block changes nothing, and after it returns, so a thrown
  // block writes nothing.
  cacheFileManager.writeIndex(context, index)
  return result
}
