package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

/**
 * Opens a cache file for reading. Returns null if the cache file is missing or cannot be opened;
 * a missing file is also removed from the index.
 */
internal suspend fun OpenCacheForReadLambda(
  entry: CacheEntry,
  cacheFileManager: CacheFileManager,
  context: Context,
): ParcelFileDescriptor? {
  val name = entry.name
  val file = File(cacheFileManager.cacheDirOf(context), entry.fileName)

  return try {
    // Checking existence first lets a missing file be told apart from other open failures and
    // logged as index cleanup.
    if (!file.exists()) {
      Log.w("CacheFileManager", "Cache file not found for name: $name. Cleaning up index.")
      // Runs before the throw, so the index is touched even though no descriptor is returned.
      cacheFileManager.loadEntry(context, name)
      // Throwing here sends the missing-file case through the same catch as open failures, so
      // callers get null either way.
      throw FileNotFoundException("Cache file not found for name: $name")
    }
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  } catch (e: IOException) {
    Log.e("CacheFileManager", "Failed to open cache for reading", e)
    null
  }
}
