/*
 * Keeps a bounded cache of prompt prefixes on top of a CacheFileManager. storePrefix writes a new
 * entry with a fresh id and the current time, passing evictExcessCaches so the repository can pick
 * entries to drop. openEntry loads an entry's metadata, opens its file and refreshes its last-used
 * time. One shared instance is held in the companion object.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log

class ImplicitCacheManager internal constructor(private val cacheRepository: CacheFileManager, private val cacheConfig: CacheConfig = CacheConfig.Default) {

    private suspend fun initialize(context: Context) {
        cacheRepository.initialize(context)
    }

    private suspend fun removeEntry(context: Context, prefix: CachedPrefix) =
        cacheRepository.removeEntry(context, prefix)

    private suspend fun openEntry(context: Context, prefix: CachedPrefix): ParcelFileDescriptor? {
        val prefixAsFilename = prefix.name()
        // A missing entry returns null before any file is opened.
        val metadata = cacheRepository.loadEntry(context, prefixAsFilename) ?: return null
        val fd = cacheRepository.readEntryFile(context, metadata)
        // If the file cannot be opened, the timestamp is left unchanged.
        if (fd != null) {
            // Refresh the last-used time of the entry that was just opened
            val updatedEntry = CachedPrefix(
                prefixAsFilename,
                metadata.cacheId(),
                System.currentTimeMillis()
            )
            cacheRepository.updateEntry(context, updatedEntry)
        }
        return fd
    }

    private suspend fun storePrefix(context: Context, prefix: String): Any? {
        // An empty prefix is never stored; it returns null without creating an id.
        if (prefix.isEmpty()) return null
        val cacheId = CacheIdGenerator.newId()
        val freshEntry = CachedPrefix(
            prefix,
            cacheId,
            System.currentTimeMillis()
        )
        return cacheRepository.storeEntry(context, freshEntry) { currentCaches ->
            evictExcessCaches(currentCaches)
        }
    }

    private suspend fun loadEntry(context: Context, prefixAsFilename: String): CachedPrefix? {
        if (prefixAsFilename.isEmpty()) return null
        return cacheRepository.loadEntry(context, prefixAsFilename)
    }

    // Returns the least recently used caches that go beyond the limit of 10
    private fun evictExcessCaches(caches: Map<String, CachedPrefix>): Collection<CachedPrefix> {
        if (caches.size <= 10) return emptyList()
        // With 12 entries, this takes the first 2 in RecentUseComparator order; with 10 or fewer,
        // the check above returns an empty list.
        val extraCaches = caches.values.sortedWith(RecentUseComparator()).take(caches.size - 10)
        for (cache in extraCaches) {
            Log.i("ImplicitCacheManager", "Cache limit reached. Remove least recent used cache with name ${cache.name()}")
        }
        return extraCaches
    }

    companion object {
        /**
         * Volatile makes a value set by setInstance visible to other threads; getInstance returns
         * null until it is set.
         */
        @Volatile
        private var instance: ImplicitCacheManager? = null

        @JvmStatic
        fun getInstance(): ImplicitCacheManager? {
            return instance
        }

        @JvmStatic
        fun setInstance(implicitCacheManager: ImplicitCacheManager?) {
            instance = implicitCacheManager
        }
    }
}
