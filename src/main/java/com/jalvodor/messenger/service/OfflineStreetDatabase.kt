/*
 * Downloads each region's street list as JSON, writes it into a new SQLite file, and answers
 * substring searches across every region file present. downloadIndex runs on an IO scope. A call
 * for a region whose job is still active returns without starting another. The index is built in a
 * .part file and renamed into place only after it is complete, so isAvailable sees a region only
 * once its final .db exists. Progress is kept in one map keyed by region id. getStreetState
 * prefers that map over the disk check. deleteIndex cancels the region's job before it removes the
 * file.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.jalvodor.messenger.data.model.StreetDownloadProgress
import com.jalvodor.messenger.data.model.StreetDownloadState
import com.jalvodor.messenger.data.model.StreetResult
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/**
 * Offline street index for address search, one SQLite database per region under
 * maps/streets/{regionId}.db. The server sends a region's streets as a JSON array of
 * {name, city, lat, lon, highway}; the download turns it into the region's database.
 */
@Singleton
class OfflineStreetDatabase @Inject constructor(
    private val context: Context,
    private val storageManager: MapStorageManager,
) {
    companion object {
        private const val TAG = "OfflineStreetDatabase"
        private const val STREETS_URL = "https://maps.example/maps/v2/streets"
    }

    /**
     * SupervisorJob keeps one region's failed download from cancelling the other downloads or the
     * scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the last job started for each region. downloadIndex reads it to skip duplicate
     * downloads, and deleteIndex removes it to cancel.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * The long read timeout covers the single blocking call that reads a whole region's JSON into
     * memory.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(MapServers.interceptor)
        .build()

    /**
     * Holds only regions touched since this object was created. Each update replaces the whole
     * map, so collectors see a new value.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, StreetDownloadProgress>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, StreetDownloadProgress>> = _downloadProgress.asStateFlow()

    /**
     * mkdirs runs on every call, so the directory exists before any file in it is created or
     * listed.
     */
    private fun streetsDir(): File = File(storageManager.mapsRoot, "streets").also { it.mkdirs() }

    private fun indexFile(regionId: String): File = File(streetsDir(), "$regionId.db")

    fun isAvailable(regionId: String): Boolean = indexFile(regionId).exists()

    /** Live progress first, otherwise whether the region's index is on disk. */
    fun getStreetState(regionId: String): StreetDownloadState =
        _downloadProgress.value[regionId]?.state
            ?: if (isAvailable(regionId)) StreetDownloadState.DOWNLOADED else StreetDownloadState.NOT_DOWNLOADED

    /** Size of the region's index on disk, or null when it is not downloaded. */
    fun getIndexSizeFormatted(regionId: String): String? {
        val file = indexFile(regionId)
        if (!file.exists()) return null
        // A 3,145,728-byte file is 3072 KB and prints as "3.0 MB". A 512,000-byte file is 500 KB
        // and prints as "500 KB".
        val kb = file.length() / 1024.0
        return if (kb >= 1024) "%.1f MB".format(kb / 1024) else "%.0f KB".format(kb)
    }

    /** Downloads a region's street list and builds its index in the background. */
    fun downloadIndex(regionId: String) {
        // Returns only when this region has an active job. A finished, failed or cancelled job is
        // replaced by a new one.
        if (jobs[regionId]?.isActive == true) return
        jobs[regionId] = scope.launch {
            // Progress reports 0 before the request, 0.5 once the body is read, and 1 at the end.
            // There is no byte-level progress.
            updateProgress(StreetDownloadProgress(regionId, 0f, StreetDownloadState.DOWNLOADING))
            // The index is built under this .part name so a half-built database never sits under
            // the name isAvailable checks.
            val temp = File(streetsDir(), "$regionId.db.part")
            try {
                val request = Request.Builder().url("$STREETS_URL/$regionId.json").build()
                // execute blocks this IO thread. use closes the response whether the body was read
                // or an exception was thrown.
                val body = httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                    response.body?.string() ?: throw Exception("Empty response")
                }
                updateProgress(StreetDownloadProgress(regionId, 0.5f, StreetDownloadState.DOWNLOADING))
                val streets = JSONArray(body)
                // Removes a .part left by an earlier attempt, so openOrCreateDatabase starts from
                // an empty file and CREATE TABLE does not hit an existing table.
                temp.delete()
                val db = SQLiteDatabase.openOrCreateDatabase(temp, null)
                try {
                    db.execSQL("CREATE TABLE streets (name TEXT NOT NULL, city TEXT, lat REAL, lon REAL, highway_type TEXT)")
                    db.execSQL("CREATE INDEX streets_name ON streets(name)")
                    // All rows go in one transaction, so SQLite commits once instead of once per
                    // insert. The compiled statement is reused with fresh bindings for each
                    // street.
                    db.beginTransaction()
                    val stmt = db.compileStatement("INSERT INTO streets VALUES (?, ?, ?, ?, ?)")
                    for (i in 0 until streets.length()) {
                        val s = streets.getJSONObject(i)
                        stmt.clearBindings()
                        // A street without name, lat or lon throws a JSONException, which reaches
                        // the generic catch and fails the whole region. A missing city or highway
                        // falls back to an empty string.
                        stmt.bindString(1, s.getString("name"))
                        stmt.bindString(2, s.optString("city", ""))
                        stmt.bindDouble(3, s.getDouble("lat"))
                        stmt.bindDouble(4, s.getDouble("lon"))
                        stmt.bindString(5, s.optString("highway", ""))
                        stmt.executeInsert()
                    }
                    db.setTransactionSuccessful()
                    db.endTransaction()
                } finally {
                    // The database is closed before the rename, so the file is complete on disk
                    // when it takes the final name.
                    db.close()
                }
                // Throws CancellationException if deleteIndex cancelled the job during the build,
                // so the .part is deleted instead of being renamed into place.
                ensureActive()
                // renameTo returns false instead of throwing, so a failed rename is turned into an
                // exception that takes the error path.
                if (!temp.renameTo(indexFile(regionId))) throw Exception("Cannot store index")
                updateProgress(StreetDownloadProgress(regionId, 1f, StreetDownloadState.DOWNLOADED))
                Log.d(TAG, "Street index for $regionId: ${streets.length()} streets")
            } catch (e: kotlinx.coroutines.CancellationException) {
                temp.delete()
                updateProgress(StreetDownloadProgress(regionId, 0f, StreetDownloadState.NOT_DOWNLOADED))
                throw e
            } catch (e: Exception) {
                temp.delete()
                Log.e(TAG, "Street index download failed for $regionId: ${e.message}")
                // The message is kept in the progress entry for the screen. The state stays ERROR
                // until another download or deleteIndex overwrites it.
                updateProgress(StreetDownloadProgress(regionId, 0f, StreetDownloadState.ERROR, e.message))
            }
        }
    }

    /** Stops a running download of the region's index and removes the index. */
    fun deleteIndex(regionId: String) {
        // The job is removed from the map before it is cancelled, so a later downloadIndex starts
        // a new one even while this one is still winding down.
        jobs.remove(regionId)?.cancel()
        indexFile(regionId).delete()
        // Writes NOT_DOWNLOADED explicitly, so getStreetState stops returning an older DOWNLOADED
        // or ERROR entry.
        updateProgress(StreetDownloadProgress(regionId, 0f, StreetDownloadState.NOT_DOWNLOADED))
    }

    /** Streets whose name contains [query], over every downloaded region, at most [limit]. */
    fun searchAllStreets(query: String, limit: Int): List<StreetResult> {
        val results = mutableListOf<StreetResult>()
        // listFiles returns null when the directory cannot be read, which gives an empty result.
        // Files ending in .db.part do not end in .db, so they are skipped.
        val files = streetsDir().listFiles { f -> f.name.endsWith(".db") } ?: return results
        for (file in files) {
            // Regions are queried in listFiles order, which is not guaranteed. Which region's
            // streets fill the limit first is therefore not fixed.
            if (results.size >= limit) break
            val db = try {
                SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY)
            } catch (e: Exception) {
                Log.w(TAG, "Cannot open ${file.name}: ${e.message}")
                // A file that fails to open is skipped, so one unreadable region does not stop the
                // search.
                continue
            }
            try {
                // Each region is asked only for the remaining count: with limit 20 and 12 results
                // from the first file, the next query uses LIMIT 8. The query is wrapped in % on
                // both sides, so SQLite LIKE matches it anywhere in the name, ignoring ASCII case.
                db.rawQuery(
                    "SELECT name, city, lat, lon, highway_type FROM streets WHERE name LIKE ? ORDER BY name LIMIT ?",
                    arrayOf("%${query.trim()}%", (limit - results.size).toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        // NULL city or highway columns become empty strings, matching what the
                        // download stores for missing fields.
                        results.add(StreetResult(c.getString(0), c.getString(1) ?: "", c.getDouble(2), c.getDouble(3), c.getString(4) ?: ""))
                    }
                }
            } finally {
                db.close()
            }
        }
        return results
    }

    /**
     * Adds or replaces this region's entry in a copy of the map. Entries are only overwritten,
     * never removed.
     */
    private fun updateProgress(progress: StreetDownloadProgress) {
        _downloadProgress.value = _downloadProgress.value + (progress.regionId to progress)
    }
}
