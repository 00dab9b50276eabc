/*
 * Opens a cache entry's file for writing after first running a WriteCacheBlock for it through
 * withContextIndexOf. The file lives in the manager's cache directory, is opened write-only, and
 * is created if absent; any IOException yields null.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.IOException

/** Opens a cache file for writing, creating it if needed. */
internal suspend fun OpenCacheForWriteLambda(
  entry: CacheEntry,
  cacheFileManager: CacheFileManager,
  context: Context,
  putInSnapshot: (ModelSnapshot) -> ModelSnapshot,
): ParcelFileDescriptor? {
  val cacheName = entry.name
  val cacheFile = File(cacheFileManager.cacheDirOf(context), entry.fileName)

  // This finishes before the open is tried, so the block's work is already done if the open fails.
  cacheFileManager.withContextIndexOf(
    context,
    WriteCacheBlock(cacheName, cacheFileManager, context, entry, putInSnapshot),
  )

  return try {
    ParcelFileDescriptor.open(
      cacheFile,
      ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE,
    )
  } catch (e: IOException) {
    Log.e("CacheFileManager", "Failed to open cache for writing", e)
    // After a failed open, loadEntry is called with the entry's name, as the read path does when
    // the file is missing.
    cacheFileManager.loadEntry(context, cacheName)
    null
  }
}
