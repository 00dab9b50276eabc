package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException

/**
 * Reads index file. Corrupted file is deleted and empty map returned. IOError returns empty map.
 */
internal fun ReadIndexLambda(
  cacheFileManager: CacheFileManager,
  context: Context,
): Map<String, CacheEntry> {
  val indexFile = cacheFileManager.indexFileOf(context)

  return when {
    !indexFile.exists() -> emptyMap()

    else ->
      try {
        val jsonText = indexFile.readText()
        // A blank file would make JSONArray throw and get deleted; this check keeps it as a valid
        // empty index.
        if (jsonText.isBlank()) {
          emptyMap() // Empty file treated as empty index
        } else {
          val jsonArray = JSONArray(jsonText)
          cacheFileManager.parseEntries(jsonArray)
        }
      } catch (e: IOException) {
        // IO errors leave the file in place, unlike parse errors, so a passing read failure does
        // not lose the index.
        Log.e("CacheFileManager", "Failed to read cache index file.", e)
        // On IO error, treat as empty.
        emptyMap()
      } catch (e: JSONException) {
        Log.e("CacheFileManager", "Cache index file is corrupted.", e)
        // Deleting the corrupt file means the next read sees no file and returns an empty map
        // instead of failing again.
        indexFile.delete()
        // Treat corrupted file as empty
        emptyMap()
      }
  }
}
