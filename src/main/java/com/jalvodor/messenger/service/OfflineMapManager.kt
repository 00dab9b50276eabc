/*
 * Keeps the list of downloadable map regions, tracks each region's download state and the storage
 * used, and provides the HTTP and tile-grid helpers that region downloads use. On creation it
 * loads a manifest cached on disk, then fetches a fresh one. If the fetch fails and no manifest
 * with regions is already loaded, it uses a built-in region list. Callers read the manifest, the
 * regions, per-region progress, the loading flag and the storage total through read-only
 * StateFlows, which change only through this class's methods. Deletions run on a private IO scope
 * and record their result with updateProgress, the same map that getRegionState reads before it
 * asks storage.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.data.model.MapManifest
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.data.model.RegionDownloadProgress
import com.jalvodor.messenger.data.model.RegionDownloadState
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import org.osmdroid.config.Configuration

/**
 * Manages the offline map region manifest, region downloads and their progress.
 */
@Singleton
class OfflineMapManager @Inject constructor(
    private val context: Context,
    internal val storageManager: MapStorageManager,
    internal val poiDatabase: MapPOIDatabase,
    internal val offlineRoutingManager: OfflineRoutingManager,
    internal val offlineStreetDatabase: OfflineStreetDatabase,
) {
    companion object {
        private const val TAG = "OfflineMapManager"
        private const val MANIFEST_URL = "https://maps.example/maps/v2/manifest.json"
        private const val OSM_TILE_URL = "https://tile.openstreetmap.org"
        private const val MIN_DOWNLOAD_ZOOM = 6
        private const val MAX_DOWNLOAD_ZOOM = 13
        /**
         * Every request from httpClient carries this header through its interceptor, and the tile
         * and file helpers also set it on their own requests.
         */
        private const val USER_AGENT = "OSHI-Messenger/1.0 (Android; offline map download)"
    }

    /**
     * With ignoreUnknownKeys, fields in the manifest JSON that MapManifest doesn't declare are
     * skipped instead of failing the whole parse, both for the network copy and for the cached
     * copy.
     */
    internal val json = Json { ignoreUnknownKeys = true }
    /**
     * Lives as long as this singleton. SupervisorJob keeps a failed child, such as one delete,
     * from cancelling the scope and the other jobs launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One shared client for the manifest, tiles and files: 30 s to connect and 60 s per read.
     * MapServers.interceptor runs before the User-Agent interceptor in the chain.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(MapServers.interceptor)
        // Identify the app on every request
        .addInterceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("User-Agent", USER_AGENT)
                    .build()
            )
        }
        .build()

    // State
    private val _manifest = MutableStateFlow<MapManifest?>(null)
    /**
     * Null until the cached, fetched or fallback manifest is set. After that it is never set back
     * to null.
     */
    val manifest: StateFlow<MapManifest?> = _manifest.asStateFlow()

    /**
     * Always mirrors _manifest's region list. Each place that sets the manifest sets this in the
     * same step.
     */
    private val _regions = MutableStateFlow<List<MapRegion>>(emptyList())
    val regions: StateFlow<List<MapRegion>> = _regions.asStateFlow()

    /**
     * Keyed by region id. A region with no entry has no recorded state, and getRegionState then
     * asks storage instead.
     */
    private val _downloadProgress = MutableStateFlow<Map<String, RegionDownloadProgress>>(emptyMap())
    val downloadProgress: StateFlow<Map<String, RegionDownloadProgress>> = _downloadProgress.asStateFlow()

    /**
     * True only while refreshManifest runs. The finally block clears it on success and on every
     * failure path.
     */
    private val _isLoadingManifest = MutableStateFlow(false)
    val isLoadingManifest: StateFlow<Boolean> = _isLoadingManifest.asStateFlow()

    private val _totalStorageUsed = MutableStateFlow(0L)
    val totalStorageUsed: StateFlow<Long> = _totalStorageUsed.asStateFlow()

    /**
     * The order matters. The cached manifest shows regions before the network answers, and
     * refreshManifest may then replace it. If the fetch fails, useFallbackManifest keeps the
     * cached one. The storage and state refreshes run last, so the first states come from what is
     * on disk.
     */
    init {
        scope.launch {
            loadCachedManifest()
            refreshManifest()
            refreshStorageUsage()
            refreshDownloadStates()
        }
    }

    // ── Manifest ─────────────────────────────────────────────────────

    /**
     * Fetch the region manifest from the server.
     * Falls back to bundled regions if the fetch fails.
     */
    suspend fun refreshManifest() {
        // Set before the request, so observers see loading even when the request fails at once.
        _isLoadingManifest.value = true
        try {
            val request = Request.Builder().url(MANIFEST_URL).build()
            // Runs the blocking execute on IO, so this suspend function can be called from any
            // dispatcher, not only from scope.
            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }
            // A non-2xx status and any thrown exception (network, empty body, bad JSON) both end
            // in useFallbackManifest. Only a fully parsed body replaces the state.
            if (response.isSuccessful) {
                // A response with no body is treated as an error, which leads to the catch and the
                // fallback.
                val bodyStr = response.body?.string() ?: throw Exception("Empty response")
                val manifest = json.decodeFromString(MapManifest.serializer(), bodyStr)
                _manifest.value = manifest
                _regions.value = manifest.regions
                // Cache for offline use
                cacheManifest(bodyStr)
                Log.d(TAG, "Fetched manifest: ${manifest.regions.size} regions, v${manifest.version}")
            } else {
                Log.w(TAG, "Manifest fetch failed: ${response.code}")
                response.close()
                useFallbackManifest()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Manifest fetch error: ${e.message}")
            useFallbackManifest()
        } finally {
            _isLoadingManifest.value = false
        }
    }

    /**
     * Reads manifest.json from the maps root, the same file cacheManifest writes. A missing file
     * does nothing, and an unreadable or unparsable file is logged and ignored, so startup goes on
     * to the network fetch.
     */
    private fun loadCachedManifest() {
        try {
            val file = File(storageManager.mapsRoot, "manifest.json")
            if (file.exists()) {
                val str = file.readText()
                val manifest = json.decodeFromString(MapManifest.serializer(), str)
                _manifest.value = manifest
                _regions.value = manifest.regions
                Log.d(TAG, "Loaded cached manifest: ${manifest.regions.size} regions")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cached manifest: ${e.message}")
        }
    }

    /**
     * Stores the raw response text rather than re-encoding the parsed object, so the cached copy
     * is exactly what the server sent. A failed write is only logged.
     */
    private fun cacheManifest(jsonStr: String) {
        try {
            val file = File(storageManager.mapsRoot, "manifest.json")
            file.writeText(jsonStr)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cache manifest: ${e.message}")
        }
    }

    /**
     * Falls back only when there is no manifest or it has an empty region list. For example, after
     * a cached manifest with 40 regions loads and the fetch then fails, those 40 regions stay.
     */
    private fun useFallbackManifest() {
        // Keep an already loaded manifest that has regions
        if (_manifest.value != null && _manifest.value!!.regions.isNotEmpty()) return

        val fallback = buildFallbackManifest()
        _manifest.value = fallback
        _regions.value = fallback.regions
        Log.d(TAG, "Using fallback manifest: ${fallback.regions.size} regions")
    }

    // ── Download ─────────────────────────────────────────────────────

    /**
     * Download a region in the background and update the progress flow.
     */
    fun downloadRegion(region: MapRegion) {
        // Returns at once, and the work runs as a separate job on scope. Two calls for the same
        // region launch two jobs.
        Log.d(TAG, "downloadRegion called: ${region.id} (${region.name}), bbox: ${region.minLat},${region.maxLat},${region.minLon},${region.maxLon}")
        // The download itself (tiles, POIs into the POI database, metadata, then routing and
        // street index) is OfflineMapManagerDownloadRegion.kt.
        scope.launch { downloadRegionData(region) }
    }

    // ── Delete ───────────────────────────────────────────────────────

    /**
     * Delete downloaded region data.
     */
    fun deleteRegion(regionId: String) {
        // Runs off the caller's thread, because deleting files and measuring storage touch the
        // disk.
        scope.launch {
            storageManager.deleteRegion(regionId)
            // Records NOT_DOWNLOADED explicitly, so getRegionState answers from this entry instead
            // of falling through to the storage check.
            updateProgress(regionId, RegionDownloadProgress(
                regionId = regionId,
                progress = 0f,
                state = RegionDownloadState.NOT_DOWNLOADED,
            ))
            // Runs after the files are gone, so the total reflects the deletion.
            refreshStorageUsage()
            Log.d(TAG, "Deleted region $regionId")
        }
    }

    // ── Queries ──────────────────────────────────────────────────────

    /**
     * Get the state of a region download.
     */
    fun getRegionState(regionId: String): RegionDownloadState {
        // A recorded state wins over the storage check. So a region marked DOWNLOADING reports
        // that even while its files partly exist, and a region with no entry reports DOWNLOADED
        // only if storage says so.
        return _downloadProgress.value[regionId]?.state
            ?: if (storageManager.isRegionDownloaded(regionId)) RegionDownloadState.DOWNLOADED
            else RegionDownloadState.NOT_DOWNLOADED
    }

    /**
     * Get regions grouped by continent, sorted by continent name.
     */
    fun regionsByContinent(): Map<String, List<MapRegion>> {
        // Blank continents are grouped under "Other". toSortedMap orders the keys by natural
        // string order, giving for example Africa, Asia, Europe, North America, Oceania, Other,
        // South America.
        return _regions.value.groupBy { it.continent.ifBlank { "Other" } }
            .toSortedMap()
    }

    // ── Tile math ────────────────────────────────────────────────────

    internal data class TileCoord(val z: Int, val x: Int, val y: Int)

    /**
     * Lists every tile covering the bounding box at each zoom from minZoom to maxZoom inclusive,
     * lowest zoom first. Each extra zoom level roughly quadruples the count. Example: for
     * 48.1..49.2 lat and 1.4..3.6 lon at zoom 6, x is 32..32 and y is 21..22, so 2 tiles.
     */
    internal fun calculateTileCoordinates(
        minLat: Double, maxLat: Double,
        minLon: Double, maxLon: Double,
        minZoom: Int, maxZoom: Int,
    ): List<TileCoord> {
        val tiles = mutableListOf<TileCoord>()
        for (z in minZoom..maxZoom) {
            // The grid at zoom z is n by n tiles. For example, zoom 6 gives n = 64.
            val n = 1 shl z
            val minX = lonToTileX(minLon, n)
            val maxX = lonToTileX(maxLon, n)
            // Tile y grows southward, so the northern edge (maxLat) gives the smallest y and
            // minLat gives the largest.
            val minY = latToTileY(maxLat, n)
            val maxY = latToTileY(minLat, n)
            for (x in minX..maxX) {
                for (y in minY..maxY) {
                    // Keeps only coordinates inside the n by n grid at this zoom.
                    if (x in 0 until n && y in 0 until n) {
                        tiles.add(TileCoord(z, x, y))
                    }
                }
            }
        }
        return tiles
    }

    /**
     * Maps longitude linearly onto columns. For example, lon 2.35 at n = 64 gives (182.35 / 360) *
     * 64 ≈ 32.4, truncated to 32. Clamping puts lon 180 into column n - 1 instead of n.
     */
    private fun lonToTileX(lon: Double, n: Int): Int =
        ((lon + 180.0) / 360.0 * n).toInt().coerceIn(0, n - 1)

    /**
     * Web Mercator row: y = (1 - ln(tan φ + sec φ) / π) / 2 * n. For example, lat 48.85 at n = 64
     * gives about 22.0, so row 22. Latitudes beyond the projection's limit of about ±85.05° give
     * values outside 0..n-1, and clamping pins them to the edge rows.
     */
    private fun latToTileY(lat: Double, n: Int): Int {
        val latRad = Math.toRadians(lat)
        return ((1.0 - ln(tan(latRad) + 1.0 / kotlin.math.cos(latRad)) / PI) / 2.0 * n)
            .toInt().coerceIn(0, n - 1)
    }

    // ── Internal ─────────────────────────────────────────────────────

    internal fun getOsmDroidTileCacheDir(): File {
        // Uses osmdroid's configured base and tile cache paths when set, and otherwise
        // filesDir/osmdroid/tiles.
        val config = Configuration.getInstance()
        val baseDir = config.osmdroidBasePath ?: File(context.filesDir, "osmdroid")
        val tileDir = config.osmdroidTileCache ?: File(baseDir, "tiles")
        // Created on every call, so callers can write into the returned directory straight away.
        tileDir.mkdirs()
        return tileDir
    }

    /**
     * Errors from the request, such as timeouts, propagate to the caller. A non-success status is
     * not an error here: it only closes the response.
     */
    internal suspend fun downloadTileFile(url: String, destination: File) {
        withContext(Dispatchers.IO) {
            // Any existing file over 100 bytes counts as already cached, which makes
            // re-downloading a region skip the tiles it already has. A non-success response writes
            // nothing, so the tile is retried next time; a tile is written aside and takes its name
            // once whole, so an interrupted one is retried too.
            if (destination.exists() && destination.length() > 100) return@withContext
            destination.parentFile?.mkdirs()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .build()
            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                // The .part name sits beside the destination, so the rename stays within the same
                // directory.
                val partial = File(destination.path + ".part")
                response.body?.byteStream()?.use { input ->
                    partial.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                partial.renameTo(destination)
            } else response.close()
        }
    }

    /**
     * Unlike downloadTileFile, this throws on a non-success status or a missing body, so the
     * caller must handle the failure. onProgress is called on the IO thread after each chunk.
     */
    internal suspend fun downloadFile(
        url: String,
        destination: File,
        onProgress: (Float) -> Unit = {},
    ) {
        withContext(Dispatchers.IO) {
            // Any existing file over 1 KB is taken as complete and the request is skipped. The file
            // is written aside and takes its name once whole, so an interrupted download starts over.
            if (destination.exists() && destination.length() > 1024) return@withContext
            destination.parentFile?.mkdirs()
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", USER_AGENT)
                .build()
            // Errors from the request, such as timeouts, propagate as well.
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw Exception("HTTP ${response.code} for $url")
            }
            val body = response.body ?: throw Exception("Empty response for $url")
            // This is -1 when the server gives no length. In that case no progress is reported at
            // all.
            val contentLength = body.contentLength()
            var downloaded = 0L
            val partial = File(destination.path + ".part")
            body.byteStream().use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        downloaded += read
                        // Progress is the fraction of bytes received. For example, after 500,000
                        // of 2,000,000 bytes it reports 0.25. The last call reports 1.0 when the
                        // length was accurate.
                        if (contentLength > 0) {
                            onProgress(downloaded.toFloat() / contentLength)
                        }
                    }
                }
            }
            // Only a stream that reached its end gets here. An exception mid-copy leaves only the
            // .part file, which the next call overwrites from scratch.
            partial.renameTo(destination)
        }
    }

    /**
     * Copies the map and assigns a new one, rather than changing it in place, so StateFlow sees a
     * different value and emits. Any earlier entry for the same id is replaced.
     */
    internal fun updateProgress(regionId: String, progress: RegionDownloadProgress) {
        val current = _downloadProgress.value.toMutableMap()
        current[regionId] = progress
        _downloadProgress.value = current
    }

    /**
     * Asks storage for the current total each time instead of tracking changes, so it stays
     * correct after both downloads and deletions.
     */
    internal fun refreshStorageUsage() {
        _totalStorageUsed.value = storageManager.totalStorageUsed()
    }

    /**
     * Marks every region found on disk as DOWNLOADED with progress 1, but leaves an entry in
     * DOWNLOADING as it is. Entries for regions no longer on disk are not removed here.
     */
    private fun refreshDownloadStates() {
        val downloaded = storageManager.listDownloadedRegionIds()
        val current = _downloadProgress.value.toMutableMap()
        for (id in downloaded) {
            if (current[id]?.state != RegionDownloadState.DOWNLOADING) {
                current[id] = RegionDownloadProgress(
                    regionId = id,
                    progress = 1f,
                    state = RegionDownloadState.DOWNLOADED,
                )
            }
        }
        _downloadProgress.value = current
    }

    /**
     * Count the files in a region's tile directory.
     */
    private fun countTiles(regionId: String): Int {
        val dir = storageManager.tilesDir(regionId)
        if (!dir.exists()) return 0
        return dir.walkTopDown().filter { it.isFile }.count()
    }

    // ── Fallback manifest ────────────────────────────────────────────

    private fun buildFallbackManifest(): MapManifest {
        // The URLs built from this base have the form base/tiles/<id>.mbtiles and
        // base/pois/<id>.json.
        val base = "https://maps.example/maps/v2"
        // Converts the size with decimal megabytes, so 180 becomes 180,000,000. The last three
        // arguments are passed to MapRegion unchanged for every region.
        fun region(
            id: String, name: String, continent: String, country: String,
            minLat: Double, maxLat: Double, minLon: Double, maxLon: Double,
            sizeMb: Long,
        ) = MapRegion(
            id, name, continent, country,
            minLat, maxLat, minLon, maxLon,
            sizeMb * 1_000_000,
            "$base/tiles/$id.mbtiles",
            "$base/pois/$id.json",
            "", 1, 16,
        )
        // Bounding boxes are given as minLat, maxLat, minLon, maxLon, the same order
        // calculateTileCoordinates takes. Country-wide entries overlap the city and province
        // entries inside them.
        val regions = listOf(
            // ── France ──
            region("fr-idf", "Ile-de-France", "Europe", "France", 48.1, 49.2, 1.4, 3.6, 180),
            region("fr-paca", "Provence-Alpes-Cote d'Azur", "Europe", "France", 43.0, 44.5, 4.2, 7.7, 150),
            region("fr-ara", "Auvergne-Rhone-Alpes", "Europe", "France", 44.1, 46.8, 2.1, 7.2, 200),
            region("fr-occ", "Occitanie", "Europe", "France", 42.3, 44.9, 0.1, 4.8, 170),
            region("fr-naq", "Nouvelle-Aquitaine", "Europe", "France", 44.0, 47.1, -1.8, 2.6, 190),
            // ── United Kingdom ──
            region("uk-london", "Greater London", "Europe", "United Kingdom", 51.28, 51.69, -0.51, 0.33, 120),
            region("uk-southeast", "South East England", "Europe", "United Kingdom", 50.7, 51.9, -1.9, 1.4, 160),
            // ── Germany ──
            region("de-berlin", "Berlin-Brandenburg", "Europe", "Germany", 52.0, 52.8, 12.9, 13.8, 100),
            region("de-bayern", "Bayern", "Europe", "Germany", 47.3, 50.6, 8.9, 13.8, 250),
            region("de-nrw", "Nordrhein-Westfalen", "Europe", "Germany", 50.3, 52.5, 5.9, 9.5, 180),
            // ── Spain ──
            region("es-madrid", "Madrid", "Europe", "Spain", 39.9, 41.2, -4.6, -3.1, 90),
            region("es-catalonia", "Catalonia", "Europe", "Spain", 40.5, 42.9, 0.2, 3.3, 140),
            region("es-andalusia", "Andalusia", "Europe", "Spain", 36.0, 38.7, -7.5, -1.6, 180),
            // ── Italy ──
            region("it-lazio", "Lazio", "Europe", "Italy", 41.0, 42.8, 11.4, 14.0, 110),
            region("it-lombardy", "Lombardy", "Europe", "Italy", 45.0, 46.6, 8.5, 11.4, 160),
            // ── Other Europe ──
            region("nl-randstad", "Randstad", "Europe", "Netherlands", 51.8, 52.5, 4.2, 5.2, 80),
            region("be-brussels", "Brussels", "Europe", "Belgium", 50.7, 50.9, 4.2, 4.5, 40),
            region("ch-zurich", "Zurich", "Europe", "Switzerland", 47.2, 47.6, 8.4, 8.7, 50),
            region("pt-lisbon", "Lisbon", "Europe", "Portugal", 38.6, 39.0, -9.5, -8.8, 60),
            region("at-vienna", "Vienna", "Europe", "Austria", 48.1, 48.3, 16.2, 16.6, 55),
            region("pl-warsaw", "Warsaw", "Europe", "Poland", 52.0, 52.4, 20.8, 21.2, 60),
            region("se-stockholm", "Stockholm", "Europe", "Sweden", 59.2, 59.5, 17.8, 18.2, 50),
            region("no-oslo", "Oslo", "Europe", "Norway", 59.8, 60.0, 10.6, 10.9, 45),
            region("dk-copenhagen", "Copenhagen", "Europe", "Denmark", 55.6, 55.8, 12.4, 12.7, 45),
            region("gr-athens", "Athens", "Europe", "Greece", 37.8, 38.1, 23.5, 23.9, 55),
            // ── Full Europe countries ──
            region("fr", "France", "Europe", "France", 41.3, 51.1, -5.1, 9.6, 2800),
            region("de", "Germany", "Europe", "Germany", 47.3, 55.1, 5.9, 15.0, 2600),
            region("gb", "United Kingdom", "Europe", "United Kingdom", 50.0, 60.9, -8.2, 1.8, 2200),
            region("es", "Spain", "Europe", "Spain", 36.0, 43.8, -9.3, 4.3, 2400),
            region("it", "Italy", "Europe", "Italy", 36.7, 47.1, 6.6, 18.5, 2200),
            region("pt", "Portugal", "Europe", "Portugal", 37.0, 42.2, -9.5, -6.2, 680),
            region("ie", "Ireland", "Europe", "Ireland", 51.4, 55.4, -10.5, -6.0, 520),
            region("nl", "Netherlands", "Europe", "Netherlands", 50.8, 53.5, 3.4, 7.2, 320),
            region("be", "Belgium", "Europe", "Belgium", 49.5, 51.5, 2.5, 6.4, 240),
            region("lu", "Luxembourg", "Europe", "Luxembourg", 49.5, 50.2, 5.7, 6.5, 60),
            region("ch", "Switzerland", "Europe", "Switzerland", 45.8, 47.8, 6.0, 10.5, 260),
            region("at", "Austria", "Europe", "Austria", 46.4, 49.0, 9.5, 17.2, 300),
            region("se", "Sweden", "Europe", "Sweden", 55.3, 69.1, 11.1, 24.2, 1800),
            region("no", "Norway", "Europe", "Norway", 58.0, 71.2, 4.7, 31.1, 1600),
            region("dk", "Denmark", "Europe", "Denmark", 54.6, 57.8, 8.1, 15.2, 220),
            region("fi", "Finland", "Europe", "Finland", 59.8, 70.1, 20.6, 31.6, 1400),
            region("is", "Iceland", "Europe", "Iceland", 63.4, 66.5, -24.5, -13.5, 400),
            region("pl", "Poland", "Europe", "Poland", 49.0, 54.8, 14.1, 24.2, 1400),
            region("cz", "Czech Republic", "Europe", "Czech Republic", 48.6, 51.1, 12.1, 18.9, 600),
            region("sk", "Slovakia", "Europe", "Slovakia", 47.7, 49.6, 16.9, 22.6, 380),
            region("hu", "Hungary", "Europe", "Hungary", 45.7, 48.6, 16.1, 22.9, 520),
            region("si", "Slovenia", "Europe", "Slovenia", 45.4, 46.9, 13.4, 16.6, 180),
            region("hr", "Croatia", "Europe", "Croatia", 42.4, 46.6, 13.5, 19.4, 400),
            region("rs", "Serbia", "Europe", "Serbia", 42.2, 46.2, 18.8, 23.0, 440),
            region("ba", "Bosnia and Herzegovina", "Europe", "Bosnia and Herzegovina", 42.6, 45.3, 15.7, 19.6, 300),
            region("me", "Montenegro", "Europe", "Montenegro", 41.9, 43.6, 18.5, 20.4, 120),
            region("mk", "North Macedonia", "Europe", "North Macedonia", 40.9, 42.4, 20.5, 23.0, 160),
            region("al", "Albania", "Europe", "Albania", 39.6, 42.7, 19.3, 21.1, 180),
            region("xk", "Kosovo", "Europe", "Kosovo", 41.9, 43.3, 20.0, 21.8, 100),
            region("gr", "Greece", "Europe", "Greece", 34.8, 41.8, 19.4, 29.7, 800),
            region("bg", "Bulgaria", "Europe", "Bulgaria", 41.2, 44.2, 22.4, 28.6, 520),
            region("ro", "Romania", "Europe", "Romania", 43.6, 48.3, 20.3, 29.7, 800),
            region("ee", "Estonia", "Europe", "Estonia", 57.5, 59.7, 21.8, 28.2, 240),
            region("lv", "Latvia", "Europe", "Latvia", 55.7, 58.1, 21.0, 28.2, 260),
            region("lt", "Lithuania", "Europe", "Lithuania", 53.9, 56.5, 20.9, 26.8, 280),
            region("cy", "Cyprus", "Europe", "Cyprus", 34.6, 35.7, 32.3, 34.6, 100),
            region("mt", "Malta", "Europe", "Malta", 35.8, 36.1, 14.2, 14.6, 30),
            region("ua", "Ukraine", "Europe", "Ukraine", 44.4, 52.4, 22.1, 40.2, 1800),
            region("md", "Moldova", "Europe", "Moldova", 45.5, 48.5, 26.6, 30.2, 200),
            region("by", "Belarus", "Europe", "Belarus", 51.3, 56.2, 23.2, 32.8, 600),
            region("ad", "Andorra", "Europe", "Andorra", 42.4, 42.7, 1.4, 1.8, 30),
            region("li", "Liechtenstein", "Europe", "Liechtenstein", 47.1, 47.3, 9.5, 9.6, 20),
            region("mc", "Monaco", "Europe", "Monaco", 43.7, 43.8, 7.4, 7.4, 10),
            // ── North America ──
            region("us-nyc", "New York City", "North America", "United States", 40.5, 40.9, -74.3, -73.7, 200),
            region("us-la", "Los Angeles", "North America", "United States", 33.7, 34.3, -118.7, -118.0, 220),
            region("us-chicago", "Chicago", "North America", "United States", 41.6, 42.1, -87.9, -87.5, 130),
            region("us-sf", "San Francisco Bay", "North America", "United States", 37.2, 37.9, -122.5, -121.8, 150),
            region("us-miami", "Miami", "North America", "United States", 25.6, 26.0, -80.4, -80.0, 100),
            region("ca-toronto", "Toronto", "North America", "Canada", 43.5, 43.9, -79.6, -79.1, 110),
            region("ca-montreal", "Montreal", "North America", "Canada", 45.4, 45.7, -73.8, -73.4, 90),
            region("mx-cdmx", "Mexico City", "North America", "Mexico", 19.2, 19.6, -99.4, -98.9, 140),
            // ── Asia ──
            region("jp-tokyo", "Tokyo", "Asia", "Japan", 35.5, 35.9, 139.5, 140.0, 250),
            region("jp-osaka", "Osaka", "Asia", "Japan", 34.5, 34.8, 135.3, 135.6, 120),
            region("kr-seoul", "Seoul", "Asia", "South Korea", 37.4, 37.7, 126.8, 127.2, 150),
            region("sg-singapore", "Singapore", "Asia", "Singapore", 1.2, 1.5, 103.6, 104.0, 60),
            region("th-bangkok", "Bangkok", "Asia", "Thailand", 13.6, 13.9, 100.4, 100.7, 100),
            region("in-mumbai", "Mumbai", "Asia", "India", 18.9, 19.3, 72.7, 73.0, 110),
            region("in-delhi", "Delhi", "Asia", "India", 28.4, 28.8, 76.9, 77.4, 130),
            region("ae-dubai", "Dubai", "Asia", "UAE", 25.0, 25.4, 55.0, 55.5, 80),
            region("hk-hongkong", "Hong Kong", "Asia", "China", 22.1, 22.6, 113.8, 114.4, 70),
            // ── South America ──
            region("br-saopaulo", "Sao Paulo", "South America", "Brazil", -23.8, -23.3, -46.9, -46.3, 200),
            region("br-rio", "Rio de Janeiro", "South America", "Brazil", -23.1, -22.7, -43.8, -43.1, 130),
            region("ar-buenosaires", "Buenos Aires", "South America", "Argentina", -34.7, -34.5, -58.6, -58.3, 120),
            // ── Full South America ──
            region("co", "Colombia", "South America", "Colombia", -4.23, 12.46, -79.0, -66.87, 1200),
            // ── Full North America ──
            region("mx", "Mexico", "North America", "Mexico", 14.53, 32.72, -118.4, -86.71, 2000),
            // ── Full Africa ──
            region("ma", "Morocco", "Africa", "Morocco", 27.66, 35.92, -13.17, -1.01, 600),
            region("eg", "Egypt", "Africa", "Egypt", 22.0, 31.67, 24.7, 36.87, 500),
            region("tn", "Tunisia", "Africa", "Tunisia", 30.23, 37.54, 7.52, 11.6, 200),
            // ── Africa ──
            region("za-capetown", "Cape Town", "Africa", "South Africa", -34.2, -33.8, 18.3, 18.7, 90),
            region("eg-cairo", "Cairo", "Africa", "Egypt", 29.9, 30.2, 31.1, 31.5, 100),
            region("ma-casablanca", "Casablanca", "Africa", "Morocco", 33.5, 33.7, -7.7, -7.4, 70),
            region("ng-lagos", "Lagos", "Africa", "Nigeria", 6.3, 6.7, 3.1, 3.6, 110),
            // ── Full Asia ──
            region("ae", "United Arab Emirates", "Asia", "UAE", 22.63, 26.08, 51.58, 56.38, 300),
            region("in", "India", "Asia", "India", 6.75, 35.5, 68.18, 97.4, 3000),
            // ── Full Oceania ──
            region("au", "Australia", "Oceania", "Australia", -43.63, -10.67, 113.34, 153.64, 2400),
            // ── Oceania ──
            region("au-sydney", "Sydney", "Oceania", "Australia", -33.9, -33.6, 151.0, 151.4, 130),
            region("au-melbourne", "Melbourne", "Oceania", "Australia", -38.0, -37.6, 144.7, 145.2, 120),
            region("nz-auckland", "Auckland", "Oceania", "New Zealand", -37.0, -36.7, 174.6, 175.0, 70),
        )
        // Version 1, with the built-in list and a fixed timestamp string. The fallback is never
        // written to disk, so a later successful fetch replaces it.
        return MapManifest(1, regions, "2026-04-01T00:00:00Z")
    }
}
