package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONException

class CacheFileManager(
  private val backgroundExecutor: ExecutorService,
  private val cacheDirName: String,
  private val metadataFactory: CacheMetadataFactory,
) {
  companion object {
    private const val TAG = "CacheFileManager"
  }

  private val scope = CoroutineScope(backgroundExecutor.asCoroutineDispatcher())

  /** Returns the cache directory for the given context. */
  private fun getCacheDir(context: Context): File {
    // The directory is created on demand, so every path built from it has an existing parent.
    val dir = File(context.applicationContext.filesDir, cacheDirName)
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  /** Returns the index file inside the cache directory. */
  private fun getIndexFile(context: Context): File = File(getCacheDir(context), "index")

  /** Loads a single cache entry by name, or null if it is not in the index. */
  internal suspend fun loadEntryInternal(context: Context, cacheName: String): CacheEntry? {
    return withContext(scope.coroutineContext) {
      withIndex(context) { index -> index[cacheName] }
    }
  }

  /** Loads the current index entry for the given entry's name. */
  internal suspend fun loadEntry(context: Context, entry: CacheEntry): CacheEntry? {
    return loadEntryInternal(context, entry.name)
  }

  private val initLock = Mutex()
  private var cacheJob: Job? = null

  /** Initializes the cache file manager. */
  private suspend fun initializeLocked(context: Context) {
    initLock.withLock {
      // The null check under the mutex keeps concurrent first callers from starting two reads of
      // the index file.
      if (cacheJob == null) {
        // The first call to the initializeLocked starts reading the index.
        cacheJob = scope.launch { readIndex(context) }
      }
    }
    // Every caller waits on the same job, so no entry is served before the stored index has been
    // merged into memory; later callers return at once because the job is already complete.
    cacheJob?.join() // Wait until the index has been read.
  }

  /** The in-memory copy of the index. */
  private val entries: MutableMap<String, CacheEntry> = mutableMapOf()

  /** Reads the index file and populates the in-memory index. */
  internal suspend fun readIndex(context: Context) {
    // Read from file.
    val loaded: Map<String, CacheEntry> =
      withContext(scope.coroutineContext) {
        val file = getIndexFile(context)
        if (!file.exists()) {
          emptyMap()
        } else {
          try {
            // A corrupt or unreadable index is treated as empty rather than failing startup; the
            // bad file stays on disk until the next write overwrites it.
            parseIndex(JSONArray(file.readText()))
          } catch (ex: JSONException) {
            emptyMap()
          } catch (ex: IOException) {
            emptyMap()
          }
        }
      }
    // Write to memory with lock.
    withIndexMutex { index -> index.putAll(loaded) }
  }

  /** Builds an index keyed by cache name from the stored JSON array. */
  private fun parseIndex(array: JSONArray): Map<String, CacheEntry> {
    // Insertion order is kept so that writing the index back preserves the stored order of
    // entries.
    val index = LinkedHashMap<String, CacheEntry>()
    for (i in 0 until array.length()) {
      val json = array.getJSONObject(i)
      val entry = metadataFactory.fromJson(json)
      // With duplicate names the later array element wins, so the entry stored last in the file is
      // the one kept.
      if (index.containsKey(entry.name)) {
        Log.w(TAG, "Duplicate cache name: " + entry.name + ". Overwriting.")
      }
      index[entry.name] = entry
    }
    return index
  }

  /** Writes the given index to the index file. */
  private suspend fun writeIndex(context: Context, index: Map<String, CacheEntry>) {
    withContext(scope.coroutineContext) {
      val array = JSONArray()
      for (entry in index.values) {
        array.put(entry.toJson())
      }
      getIndexFile(context).writeText(array.toString())
    }
  }

  /** Deletes the file of the given entry; returns true only if a file was deleted. */
  private fun deleteCacheFile(context: Context, entry: CacheEntry): Boolean {
    val file = File(getCacheDir(context), entry.fileName)
    var deleted = false
    if (file.exists()) {
      try {
        if (!file.delete()) {
          Log.w(TAG, "Failed to delete cache file: " + entry.fileName + ".")
        } else {
          deleted = true
        }
      } catch (ex: SecurityException) {
        Log.e(TAG, "Failed to delete cache file: " + entry.fileName, ex)
      }
    }
    return deleted
  }

  private val writeLock = Mutex()

  /** Executes the block with exclusive access to the index. */
  internal suspend fun <T> withIndex(context: Context, block: suspend (MutableMap<String, CacheEntry>) -> T): T {
    initializeLocked(context)
    // This only reads or changes memory; changes made here are not saved to the index file.
    return writeLock.withLock { block(entries) }
  }

  /** Executes the given block with [entries] mutex held. */
  private suspend fun <T> withIndexMutex(block: suspend (MutableMap<String, CacheEntry>) -> T): T {
    return writeLock.withLock { block(entries) }
  }

  /** Runs the block on the index and then writes the index to disk. */
  internal suspend fun <T> withContextIndex(context: Context, block: suspend (MutableMap<String, CacheEntry>) -> T): T {
    initializeLocked(context)
    return withIndexMutex { index ->
      block(index).also { writeIndex(context, index) }
    }
  }

  /** Deletes all cache files and clears the index. */
  internal suspend fun clearAll(context: Context) {
    withContext(scope.coroutineContext) {
      withContextIndex(context) { index ->
        for (entry in index.values) {
          // A file that fails to delete is only logged, and its entry is still dropped from the
          // index.
          deleteCacheFile(context, entry)
        }
        index.clear()
      }
    }
  }

  /** Reads the content of the given entry's file. */
  internal suspend fun readCacheFile(context: Context, entry: CacheEntry): ByteArray {
    return withContext(scope.coroutineContext) {
      File(getCacheDir(context), entry.fileName).readBytes()
    }
  }

  /** Runs the block on the given entry's file. */
  internal suspend fun <T> useCacheFile(context: Context, entry: CacheEntry, block: (File) -> T): T {
    return withContext(scope.coroutineContext) {
      block(File(getCacheDir(context), entry.fileName))
    }
  }

  /** Returns the entry with the given name, or null for an empty name or a missing entry. */
  internal suspend fun getEntry(context: Context, cacheName: String): CacheEntry? {
    // An empty name returns at once, without waiting for the index to load.
    if (cacheName.isEmpty()) {
      return null
    }
    return withIndex(context) { index -> index[cacheName] }
  }

  /** Returns all entries of the index. */
  internal suspend fun getAllEntries(context: Context): List<CacheEntry> {
    return withIndex(context) { index -> index.values.toList() }
  }

  /** Adds or replaces the entry in the index and saves the index. */
  internal suspend fun putEntry(context: Context, entry: CacheEntry) {
    val name = entry.name
    withContextIndex(context) { index ->
      val previous = index.put(name, entry)
      // The old file is removed only when the replacement points at a different file; reusing the
      // same file name keeps the new content.
      if (previous != null && previous.fileName != entry.fileName) {
        deleteCacheFile(context, previous)
      }
    }
  }
}
