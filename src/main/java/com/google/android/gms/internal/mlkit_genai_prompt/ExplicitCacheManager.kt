/*
 * Forwards open, delete and clear operations on named context caches to a CacheFileManager, along
 * with the caller's Context. Opening for writing is the only operation with checks: it rejects
 * blank inputs, then builds a CacheEntry with a fresh id. The constructor is private, so
 * setInstance is the only way the shared instance becomes non-null.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import androidx.annotation.VisibleForTesting

/** Manages explicit context caches through a [CacheFileManager]. */
internal class ExplicitCacheManager
private constructor(private val store: CacheFileManager) {

  internal suspend fun openCacheForReading(context: Context, entry: CacheEntry) =
    store.openForReading(context, entry)

  internal suspend fun deleteCacheEntry(context: Context, entry: CacheEntry) =
    store.deleteEntry(context, entry)

  /** Returns null when the cache name or the prompt prefix is blank. */
  internal suspend fun openCacheForWriting(
    context: Context,
    cacheName: String,
    promptPrefix: String,
  ): Any? {
    // isBlank also matches whitespace-only names, so "  " is rejected the same way an empty name
    // is, with a warning and a null result.
    if (cacheName.isBlank()) {
      Log.w("ExplicitCacheManager", "Cache name is blank. Will not open cache for writing.")
      return null
    }
    if (promptPrefix.isBlank()) {
      Log.w(
        "ExplicitCacheManager",
        "Prompt prefix is blank for cache name: $cacheName. Will not open cache for writing.",
      )
      return null
    }
    // Every accepted call generates a new id, so two writes with the same cacheName produce
    // entries that differ only in cacheId.
    val cacheId = generateCacheId()
    val entry = CacheEntry(cacheName, cacheId, promptPrefix)
    return store.openForWriting(context, entry, null)
  }

  internal suspend fun deleteCache(context: Context, cacheName: String) =
    store.deleteCache(context, cacheName)

  internal suspend fun clearCaches(context: Context) = store.clearAll(context)

  companion object {
    // @Volatile lets a setInstance on one thread be seen by getInstance on another, but the
    // accessors are not otherwise synchronized.
    @Volatile private var instance: ExplicitCacheManager? = null

    @VisibleForTesting
    internal fun getInstance(): ExplicitCacheManager? {
      return instance
    }

    @VisibleForTesting
    internal fun setInstance(newInstance: ExplicitCacheManager?) {
      instance = newInstance
    }
  }
}
