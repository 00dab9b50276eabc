/*
 * Keeps per-region street-graph files on local storage, downloading them from a server manifest,
 * and finds turn-by-turn routes over them without a network. At startup a coroutine loads the
 * cached manifest, then fetches a fresh one, falling back to a built-in list only when no manifest
 * is held, and then publishes storage use and per-region states. Downloads write routing.bin,
 * check its SHA-256 when the manifest gives one, and only then write meta.json. The presence of
 * meta.json is what isRoutingAvailable and listDownloadedRoutingRegions read. Route calculation
 * parses one region's graph file and runs a turn-penalised shortest-path search over it, while
 * progress, manifest and storage totals are exposed as StateFlows that coroutines replace
 * wholesale.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.location.Location
import android.util.Log
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapRoute
import com.jalvodor.messenger.data.model.RouteManeuver
import com.jalvodor.messenger.data.model.RouteMode
import com.jalvodor.messenger.data.model.RoutePoint
import com.jalvodor.messenger.data.model.RoutingDownloadProgress
import com.jalvodor.messenger.data.model.RoutingDownloadState
import com.jalvodor.messenger.data.model.RoutingFileEntry
import com.jalvodor.messenger.data.model.RoutingManifest
import com.jalvodor.messenger.data.model.RoutingRegionMeta
import java.io.File
import java.io.FileOutputStream
import java.util.PriorityQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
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

// ═══════════════════════════════════════════════════════════════════════
//  OfflineRoutingManager — offline routing data management
// ═══════════════════════════════════════════════════════════════════════
//
//  Manages download, storage, and lifecycle of offline routing data, and
//  calculates routes over it. A routing file holds a region's street graph
//  and is stored under the maps root.
//
//  Storage layout (under the maps root):
//    routing/
//    ├── manifest.json          # cached server manifest
//    ├── {regionId}/
//    │   ├── meta.json          # RoutingRegionMeta
//    │   └── routing.bin        # street graph (node and edge lines)
//    └── ...
// ═══════════════════════════════════════════════════════════════════════

@Singleton
class OfflineRoutingManager @Inject constructor(
    private val context: Context,
    private val storageManager: MapStorageManager,
) {

    companion object {
        private const val TAG = "OfflineRoutingManager"
        private const val ROUTING_DIR = "routing"
        /**
         * Fetched by refreshRoutingManifest; the entries it lists carry their own download URLs.
         */
        private const val ROUTING_MANIFEST_URL = "https://tiles.example/maps/v2/routing/manifest.json"
        /**
         * Set on every request by the second interceptor below.
         */
        private const val USER_AGENT = "MapsClient/1.0 (Android; offline routing)"
        /** Metres added for each change of street, so of equally long paths the one with fewest turns wins. */
        private const val TURN_COST = 50.0
    }

    /**
     * ignoreUnknownKeys lets manifest and meta JSON carry fields the data classes lack without
     * failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * With a SupervisorJob, one failed download coroutine does not cancel the startup job or other
     * downloads sharing this scope; all of this work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Dedicated OkHttp client with its own timeouts and User-Agent. */
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .addInterceptor(MapServers.interceptor)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("User-Agent", USER_AGENT)
                .build()
            // Application interceptors run in the order added, so this one runs after
            // MapServers.interceptor, and header() replaces any User-Agent already on the request.
            chain.proceed(request)
        }
        .build()

    // ── Observable state ─────────────────────────────────────────────

    private val _routingManifest = MutableStateFlow<RoutingManifest?>(null)
    /**
     * Null until the cache, the server or the fallback supplies a manifest; findRegionForLocation
     * and getRoutingFileInfo treat null as no regions.
     */
    val routingManifest: StateFlow<RoutingManifest?> = _routingManifest.asStateFlow()

    /** Per-region routing download progress, keyed by regionId. */
    private val _downloadProgress = MutableStateFlow<Map<String, RoutingDownloadProgress>>(emptyMap())
    /**
     * Entries stay after a download finishes or fails, which is why getRoutingState prefers them
     * over the files on disk.
     */
    val downloadProgress: StateFlow<Map<String, RoutingDownloadProgress>> = _downloadProgress.asStateFlow()

    /** Total bytes used by all routing data. */
    private val _totalRoutingStorage = MutableStateFlow(0L)
    val totalRoutingStorage: StateFlow<Long> = _totalRoutingStorage.asStateFlow()

    /**
     * Order matters: the cached manifest is loaded first so that useFallbackRoutingManifest sees
     * it and keeps it when the network fetch fails, and states are refreshed last from what is on
     * disk.
     */
    init {
        scope.launch {
            loadCachedRoutingManifest()
            refreshRoutingManifest()
            refreshRoutingStorage()
            refreshRoutingStates()
        }
    }

    // ── Manifest (v2) ────────────────────────────────────────────────

    /** Fetch fresh routing manifest from server. */
    suspend fun refreshRoutingManifest() {
        // On a 2xx reply the body is decoded, published and written to the cache as raw text. A
        // non-2xx code or any exception, network or decode, falls back instead. A successful reply
        // with no body changes nothing.
        try {
            val request = Request.Builder()
                .url(ROUTING_MANIFEST_URL)
                .build()

            val response = withContext(Dispatchers.IO) {
                httpClient.newCall(request).execute()
            }

            if (response.isSuccessful) {
                val body = response.body?.string()
                if (body != null) {
                    val manifest = json.decodeFromString<RoutingManifest>(body)
                    _routingManifest.value = manifest
                    // Caching only after a successful decode means loadCachedRoutingManifest reads
                    // only text that has parsed once.
                    cacheRoutingManifest(body)
                    Log.d(TAG, "Fetched routing manifest: ${manifest.files.size} regions")
                }
            } else {
                Log.w(TAG, "Routing manifest fetch failed: ${response.code}")
                useFallbackRoutingManifest()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Routing manifest fetch error: ${e.message}")
            useFallbackRoutingManifest()
        }
    }

    /**
     * A missing or unreadable cache leaves the manifest as it was; errors are logged, not thrown.
     */
    private fun loadCachedRoutingManifest() {
        try {
            val cacheFile = File(routingRoot(), "manifest.json")
            if (cacheFile.exists()) {
                val manifest = json.decodeFromString<RoutingManifest>(cacheFile.readText())
                _routingManifest.value = manifest
                Log.d(TAG, "Loaded cached routing manifest: ${manifest.files.size} regions")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to load cached routing manifest: ${e.message}")
        }
    }

    private fun cacheRoutingManifest(jsonStr: String) {
        try {
            routingRoot().mkdirs()
            File(routingRoot(), "manifest.json").writeText(jsonStr)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to cache routing manifest: ${e.message}")
        }
    }

    private fun useFallbackRoutingManifest() {
        // A manifest already held, whether cached or fetched earlier, wins over the built-in list.
        if (_routingManifest.value != null) return
        _routingManifest.value = buildFallbackRoutingManifest()
        Log.d(TAG, "Using fallback routing manifest")
    }

    // ── Per-region routing operations ────────────────────────────────

    /** Check if routing data is downloaded for a region. */
    fun isRoutingAvailable(regionId: String): Boolean {
        // Only meta.json counts, and downloadRouting writes it last, so a routing.bin without it
        // reads as not downloaded. routingRegionDir creates the region directory as a side effect
        // of this check.
        val metaFile = File(routingRegionDir(regionId), "meta.json")
        return metaFile.exists()
    }

    /** Get routing download state for a region. */
    fun getRoutingState(regionId: String): RoutingDownloadState {
        // A progress entry, including ERROR or a download under way, overrides the disk; without
        // one, meta.json decides.
        val progress = _downloadProgress.value[regionId]
        if (progress != null) return progress.state
        return if (isRoutingAvailable(regionId)) RoutingDownloadState.DOWNLOADED
               else RoutingDownloadState.NOT_DOWNLOADED
    }

    /** Get routing file metadata from the manifest. */
    fun getRoutingFileInfo(regionId: String): RoutingFileEntry? {
        // The first entry wins if the manifest lists a regionId twice; the result is null when
        // there is no manifest.
        return _routingManifest.value?.files?.firstOrNull { it.regionId == regionId }
    }

    /** Download routing data for a region. */
    fun downloadRouting(regionId: String) {
        // With no manifest entry there is no URL, so the call returns without touching the
        // progress map.
        val fileEntry = getRoutingFileInfo(regionId)
        if (fileEntry == null) {
            Log.w(TAG, "No routing file available for region $regionId")
            return
        }

        scope.launch {
            updateProgress(regionId, RoutingDownloadProgress(regionId, 0f, RoutingDownloadState.DOWNLOADING))

            try {
                val regionDir = routingRegionDir(regionId)
                regionDir.mkdirs()
                // Deleting meta.json up front makes isRoutingAvailable and findRegionForLocation
                // skip the region while routing.bin is being rewritten.
                File(regionDir, "meta.json").delete()

                // Download the binary routing file
                val destFile = File(regionDir, "routing.bin")
                // Transfer progress is scaled to at most 0.95 so the bar reaches 1 only after
                // verification and meta.json; halfway through the file it reports 0.475.
                downloadFile(fileEntry.url, destFile) { progress ->
                    updateProgress(regionId, RoutingDownloadProgress(regionId, progress * 0.95f, RoutingDownloadState.DOWNLOADING))
                }

                // Verify SHA-256 if provided
                if (fileEntry.sha256.isNotBlank()) {
                    // The comparison ignores case, so upper- and lower-case hex digests in the
                    // manifest both match; a blank digest skips the check entirely.
                    val actual = storageManager.sha256(destFile)
                    if (!actual.equals(fileEntry.sha256, ignoreCase = true)) {
                        // The mismatched archive is removed before the throw, but the generic
                        // Exception handler leaves the directory in place; any meta.json from an
                        // earlier successful download was removed before the transfer, so
                        // isRoutingAvailable reports false.
                        destFile.delete()
                        throw Exception("SHA-256 verification failed")
                    }
                }

                // Write meta.json to mark as downloaded
                val meta = RoutingRegionMeta(
                    regionId = regionId,
                    version = fileEntry.version,
                    downloadedAt = System.currentTimeMillis(),
                    sizeBytes = destFile.length(),
                    profiles = fileEntry.profiles,
                )
                // Written last, its existence marks a complete and verified download.
                File(regionDir, "meta.json").writeText(
                    json.encodeToString(RoutingRegionMeta.serializer(), meta)
                )

                updateProgress(regionId, RoutingDownloadProgress(regionId, 1f, RoutingDownloadState.DOWNLOADED))
                refreshRoutingStorage()
                Log.d(TAG, "Downloaded routing for $regionId (${destFile.length()} bytes)")

            } catch (e: CancellationException) {
                // A cancelled download removes the whole region directory, including any partial
                // routing.bin, and resets the region to NOT_DOWNLOADED.
                routingRegionDir(regionId).deleteRecursively()
                updateProgress(regionId, RoutingDownloadProgress(regionId, 0f, RoutingDownloadState.NOT_DOWNLOADED))
                Log.d(TAG, "Routing download cancelled for $regionId")
            } catch (e: Exception) {
                Log.e(TAG, "Routing download failed for $regionId: ${e.message}")
                // Other failures keep the error message in the progress entry; the region stays
                // without meta.json.
                updateProgress(regionId, RoutingDownloadProgress(regionId, 0f, RoutingDownloadState.ERROR, e.message))
            }
        }
    }

    /** Delete routing data for a region. */
    fun deleteRouting(regionId: String) {
        // Runs on the IO scope and returns at once. The progress entry is set to NOT_DOWNLOADED
        // rather than removed, so getRoutingState reports that state.
        scope.launch {
            val dir = routingRegionDir(regionId)
            if (dir.exists()) dir.deleteRecursively()
            updateProgress(regionId, RoutingDownloadProgress(regionId, 0f, RoutingDownloadState.NOT_DOWNLOADED))
            refreshRoutingStorage()
            Log.d(TAG, "Deleted routing for $regionId")
        }
    }

    // ── Route calculation ────────────────────────────────────────────

    /**
     * Calculate a route using downloaded offline routing data.
     *
     * Finds the downloaded region that holds the origin and the destination and searches its
     * street graph (routing.bin: `node <id> <lat> <lon>` and `edge <id> <id> <street name>` lines,
     * each edge usable both ways) for the shortest path from the crossing nearest the origin to the
     * one nearest the destination (Dijkstra; each change of street adds [TURN_COST]). The route
     * has one maneuver per street: head out on the first, turn left or right onto each next one,
     * arrive.
     *
     * @param originLat Origin latitude
     * @param originLon Origin longitude
     * @param destLat Destination latitude
     * @param destLon Destination longitude
     * @param mode Transport mode
     * @return the route, or null when no downloaded region holds both points or its graph links
     *   no two distinct crossings between them; callers then use online routing
     */
    fun calculateRoute(
        originLat: Double,
        originLon: Double,
        destLat: Double,
        destLon: Double,
        mode: RouteMode,
    ): MapRoute? {
        // Check if routing data is available for origin and destination regions
        val originRegion = findRegionForLocation(originLat, originLon)
        // Each point maps to the first manifest region whose box holds it and whose data is
        // downloaded.
        val destRegion = findRegionForLocation(destLat, destLon)

        if (originRegion == null || destRegion == null) {
            Log.d(TAG, "No routing data for origin or destination location")
            return null
        }

        if (!isRoutingAvailable(originRegion) || !isRoutingAvailable(destRegion)) {
            Log.d(TAG, "Routing data not downloaded for region(s)")
            return null
        }

        // Each region's graph stands alone, so a route across two regions is left to online routing.
        if (originRegion != destRegion) {
            Log.d(TAG, "Origin and destination lie in different routing regions ($originRegion/$destRegion)")
            return null
        }

        // nodes maps a crossing id to its coordinates; edges maps a crossing id to its (neighbour
        // id, street name) pairs.
        val nodes = HashMap<String, RoutePoint>()
        val edges = HashMap<String, MutableList<Pair<String, String>>>()
        // Each line splits into at most four fields, so a street name keeps its spaces. A later
        // node line with the same id overwrites the earlier one, and a malformed number throws
        // NumberFormatException out of calculateRoute.
        File(routingRegionDir(originRegion), "routing.bin").forEachLine { line ->
            val field = line.split(" ", limit = 4)
            // Lines with fewer than four fields, such as blank lines, are skipped.
            if (field.size < 4) return@forEachLine
            if (field[0] == "node") nodes[field[1]] = RoutePoint(field[2].toDouble(), field[3].toDouble())
            if (field[0] == "edge") {
                // Storing both directions makes every edge usable either way: "edge a b Main St"
                // adds (b, Main St) under a and (a, Main St) under b.
                edges.getOrPut(field[1]) { mutableListOf() }.add(field[2] to field[3])
                edges.getOrPut(field[2]) { mutableListOf() }.add(field[1] to field[3])
            }
        }
        // Snapping is a linear scan over all crossings; an empty graph returns null here.
        val start = nodes.minByOrNull { meters(originLat, originLon, it.value) }?.key ?: return null
        val goal = nodes.minByOrNull { meters(destLat, destLon, it.value) }?.key ?: return null
        // If origin and destination snap to the same crossing, there is no route.
        if (start == goal) return null

        // A search state is a crossing and the street it was reached by, so a turn can be priced.
        val cost = hashMapOf((start to "") to 0.0)
        // cost holds the best known total for each (crossing, street) state, starting at 0 for the
        // start with an empty street. previous links each state to the one it was reached from, so
        // the path can be rebuilt.
        val previous = HashMap<Pair<String, String>, Pair<String, String>>()
        // Ordered by total so far. A state may be queued several times, and its older, dearer
        // copies are skipped when polled.
        val queue = PriorityQueue<Pair<Double, Pair<String, String>>>(compareBy { it.first })
        queue.add(0.0 to (start to ""))
        var reached: Pair<String, String>? = null
        while (queue.isNotEmpty()) {
            val (soFar, state) = queue.poll()!!
            // This is a stale queue entry, because a cheaper total for the state was found after
            // it was queued. getValue cannot fail, since every queued state was put in cost first.
            if (soFar > cost.getValue(state)) continue
            // The first polled state at the goal crossing is the cheapest, whatever street it
            // arrived by, because totals never drop below a value already polled.
            if (state.first == goal) { reached = state; break }
            for ((next, street) in edges[state.first].orEmpty()) {
                // The start state has an empty street, so the first move is never charged; after
                // that, switching names adds TURN_COST. For example, A to B on Main (100 m) and
                // then B to C on Oak (80 m) totals 100 + 80 + 50 = 230.
                val turn = if (state.second.isNotEmpty() && state.second != street) TURN_COST else 0.0
                val total = soFar + meters(nodes.getValue(state.first), nodes.getValue(next)) + turn
                // A state is updated only when strictly cheaper, so among equal-cost arrivals the
                // first one found keeps its predecessor.
                if (total < (cost[next to street] ?: Double.MAX_VALUE)) {
                    cost[next to street] = total
                    previous[next to street] = state
                    queue.add(total to (next to street))
                }
            }
        }
        // A null reached means the goal is not connected to the start. Walking previous ends at
        // the start state, which has no predecessor, and reversing gives start-to-goal order.
        val path = generateSequence(reached ?: return null) { previous[it] }.toList().asReversed()

        // points[i] is the crossing of path[i], and path[i].second is the street taken to reach it
        // from path[i-1].
        val points = path.map { nodes.getValue(it.first) }
        val maneuvers = mutableListOf<RouteManeuver>()
        var distance = 0.0
        // Step i covers the segment from points[i-1] to points[i], and a new maneuver opens at
        // points[i-1] whenever the street changes. Because path[0] carries an empty street, step 1
        // opens the depart maneuver for a named first street.
        for (i in 1 until path.size) {
            val street = path[i].second
            if (street != path[i - 1].second) {
                // at is the crossing where the street changes and before is the one preceding it;
                // at step 1 before is null, which selects the depart instruction.
                val (at, before) = points[i - 1] to points.getOrNull(i - 2)
                // The sign of the cross product of the two headings says which way the street turns.
                val side = before?.let {
                    // Longitude differences are scaled by cos(latitude) so that both axes are in
                    // roughly equal ground units. With x east and y north, a positive cross
                    // product is a left turn: heading north and then west gives 0·0 − 1·(−1) = 1,
                    // so "left".
                    val cos = Math.cos(Math.toRadians(at.lat))
                    if ((at.lon - it.lon) * cos * (points[i].lat - at.lat) - (at.lat - it.lat) * (points[i].lon - at.lon) * cos > 0) "left" else "right"
                }
                // Each maneuver's distance starts at zero and grows per segment below; its type is
                // "depart", "turn-left" or "turn-right".
                maneuvers += RouteManeuver(
                    if (side == null) context.getString(R.string.nav_head_on, street) else context.getString(R.string.nav_turn_onto, side, street),
                    0.0, if (side == null) "depart" else "turn-$side", at.lat, at.lon
                )
            }
            val length = meters(points[i - 1], points[i])
            // Adds the segment to the maneuver for the current street, so a maneuver's distance is
            // the length travelled on that street: two 60 m segments on Oak after the turn give
            // 120.
            maneuvers[maneuvers.lastIndex] = maneuvers.last().let { it.copy(distance = it.distance + length) }
            distance += length
        }
        // The arrive maneuver names the last street and has zero distance.
        maneuvers += RouteManeuver(context.getString(R.string.nav_arrived_at, path.last().second), 0.0, "arrive", points.last().lat, points.last().lon)

        // Speeds are in metres per second, so the duration, distance divided by speed, is in
        // seconds: 1390 m driving gives 100 s.
        val speed = when (mode) {
            RouteMode.DRIVING -> 13.9  // ~50 km/h
            RouteMode.WALKING -> 1.4   // ~5 km/h
            RouteMode.CYCLING -> 4.2   // ~15 km/h
        }
        Log.d(TAG, "Offline route in $originRegion: ${points.size} points, ${distance.toInt()} m")
        return MapRoute(points, distance, distance / speed, mode, maneuvers)
    }

    /** Great-circle distance in metres from a coordinate to [to]. */
    private fun meters(lat: Double, lon: Double, to: RoutePoint): Double =
        FloatArray(1).also { Location.distanceBetween(lat, lon, to.lat, to.lon, it) }[0].toDouble()

    /**
     * Overload that measures between two graph points.
     */
    private fun meters(from: RoutePoint, to: RoutePoint): Double = meters(from.lat, from.lon, to)

    /**
     * Find which downloaded routing region contains a given coordinate.
     */
    private fun findRegionForLocation(lat: Double, lon: Double): String? {
        // Box bounds are inclusive. Where downloaded boxes overlap, manifest order picks the
        // region, and no manifest means no region.
        val manifest = _routingManifest.value ?: return null
        return manifest.files.firstOrNull { file ->
            isRoutingAvailable(file.regionId) &&
            lat in file.minLat..file.maxLat &&
            lon in file.minLon..file.maxLon
        }?.regionId
    }

    // ── Storage paths ────────────────────────────────────────────────

    private fun routingRoot(): File = File(storageManager.mapsRoot, ROUTING_DIR).also { it.mkdirs() }

    /**
     * Every call creates the directory, even from checks such as isRoutingAvailable, so empty
     * region directories can appear; listDownloadedRoutingRegions ignores them because it requires
     * meta.json.
     */
    private fun routingRegionDir(regionId: String): File =
        File(routingRoot(), regionId).also { it.mkdirs() }

    /** Total bytes used by routing data across all regions. */
    fun totalRoutingStorageUsed(): Long {
        // Counts every file at any depth except files named manifest.json, so meta.json files and
        // partial downloads are included.
        val root = routingRoot()
        if (!root.exists()) return 0L
        return root.walkTopDown()
            .filter { it.isFile && it.name != "manifest.json" }
            .sumOf { it.length() }
    }

    /** List region IDs that have routing data downloaded. */
    fun listDownloadedRoutingRegions(): List<String> {
        val root = routingRoot()
        if (!root.exists()) return emptyList()
        // A region counts only when it is a directory holding meta.json; if listFiles returns
        // null, the result is an empty list.
        return root.listFiles()
            ?.filter { it.isDirectory && File(it, "meta.json").exists() }
            ?.map { it.name }
            ?: emptyList()
    }

    // ── Download helper ──────────────────────────────────────────────

    private suspend fun downloadFile(url: String, dest: File, onProgress: (Float) -> Unit = {}) {
        // Runs on IO. A non-2xx reply or a missing body throws, which downloadRouting turns into
        // an ERROR state, and an existing dest is overwritten.
        withContext(Dispatchers.IO) {
            val request = Request.Builder().url(url).build()
            val response = httpClient.newCall(request).execute()

            if (!response.isSuccessful) {
                throw Exception("Download failed: HTTP ${response.code}")
            }

            val body = response.body ?: throw Exception("Empty response body")
            val totalBytes = body.contentLength()
            var downloadedBytes = 0L

            dest.parentFile?.mkdirs()
            FileOutputStream(dest).use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        out.write(buffer, 0, bytesRead)
                        downloadedBytes += bytesRead
                        // contentLength is -1 when the server sends no length, and then no
                        // progress is reported until the final update in downloadRouting. With a
                        // known length, 4096 of 16384 bytes reports 0.25, which downloadRouting
                        // shows as 0.2375.
                        if (totalBytes > 0) {
                            onProgress(downloadedBytes.toFloat() / totalBytes)
                        }
                    }
                }
            }
        }
    }

    // ── Internal helpers ─────────────────────────────────────────────

    private fun updateProgress(regionId: String, progress: RoutingDownloadProgress) {
        // Copies the map and assigns a new instance so the StateFlow emits; putting the same
        // instance back would compare equal and emit nothing.
        val current = _downloadProgress.value.toMutableMap()
        current[regionId] = progress
        _downloadProgress.value = current
    }

    private fun refreshRoutingStorage() {
        // Recomputed at startup and after each download and delete.
        _totalRoutingStorage.value = totalRoutingStorageUsed()
    }

    private fun refreshRoutingStates() {
        // Marks each region with meta.json on disk as DOWNLOADED at full progress, except one that
        // is mid-download; regions without meta.json keep whatever entry they had.
        val downloaded = listDownloadedRoutingRegions()
        val current = _downloadProgress.value.toMutableMap()
        downloaded.forEach { regionId ->
            if (current[regionId]?.state != RoutingDownloadState.DOWNLOADING) {
                current[regionId] = RoutingDownloadProgress(regionId, 1f, RoutingDownloadState.DOWNLOADED)
            }
        }
        _downloadProgress.value = current
    }

    private fun buildFallbackRoutingManifest(): RoutingManifest {
        // This built-in list is used only when neither the cache nor the server supplied a
        // manifest. Every entry offers the same three profiles and no SHA-256 digest.
        val baseUrl = "https://tiles.example/maps/v2/routing"
        val all = listOf("car", "foot", "bike")

        return RoutingManifest(
            version = 1,
            lastUpdated = "2026-04-08",
            files = listOf(
                // Europe
                RoutingFileEntry("fr", "France", "$baseUrl/fr-routing.bin", 48_000_000, "", all, 1, 41.3, 51.1, -5.1, 9.6),
                RoutingFileEntry("de", "Germany", "$baseUrl/de-routing.bin", 58_000_000, "", all, 1, 47.3, 55.1, 5.9, 15.0),
                RoutingFileEntry("gb", "United Kingdom", "$baseUrl/gb-routing.bin", 37_000_000, "", all, 1, 50.0, 60.9, -8.2, 1.8),
                RoutingFileEntry("es", "Spain", "$baseUrl/es-routing.bin", 35_000_000, "", all, 1, 36.0, 43.8, -9.3, 4.3),
                RoutingFileEntry("it", "Italy", "$baseUrl/it-routing.bin", 38_000_000, "", all, 1, 36.7, 47.1, 6.6, 18.5),
                RoutingFileEntry("pt", "Portugal", "$baseUrl/pt-routing.bin", 15_000_000, "", all, 1, 37.0, 42.2, -9.5, -6.2),
                RoutingFileEntry("nl", "Netherlands", "$baseUrl/nl-routing.bin", 12_000_000, "", all, 1, 50.8, 53.5, 3.4, 7.2),
                RoutingFileEntry("be", "Belgium", "$baseUrl/be-routing.bin", 8_000_000, "", all, 1, 49.5, 51.5, 2.5, 6.4),
                RoutingFileEntry("ch", "Switzerland", "$baseUrl/ch-routing.bin", 10_000_000, "", all, 1, 45.8, 47.8, 6.0, 10.5),
                RoutingFileEntry("at", "Austria", "$baseUrl/at-routing.bin", 12_000_000, "", all, 1, 46.4, 49.0, 9.5, 17.2),
                RoutingFileEntry("se", "Sweden", "$baseUrl/se-routing.bin", 25_000_000, "", all, 1, 55.3, 69.1, 11.1, 24.2),
                RoutingFileEntry("no", "Norway", "$baseUrl/no-routing.bin", 22_000_000, "", all, 1, 58.0, 71.2, 4.7, 31.1),
                RoutingFileEntry("dk", "Denmark", "$baseUrl/dk-routing.bin", 10_000_000, "", all, 1, 54.6, 57.8, 8.1, 15.2),
                RoutingFileEntry("fi", "Finland", "$baseUrl/fi-routing.bin", 18_000_000, "", all, 1, 59.8, 70.1, 20.6, 31.6),
                RoutingFileEntry("pl", "Poland", "$baseUrl/pl-routing.bin", 28_000_000, "", all, 1, 49.0, 54.8, 14.1, 24.2),
                RoutingFileEntry("cz", "Czech Republic", "$baseUrl/cz-routing.bin", 14_000_000, "", all, 1, 48.6, 51.1, 12.1, 18.9),
                RoutingFileEntry("ie", "Ireland", "$baseUrl/ie-routing.bin", 10_000_000, "", all, 1, 51.4, 55.4, -10.5, -6.0),
                RoutingFileEntry("gr", "Greece", "$baseUrl/gr-routing.bin", 16_000_000, "", all, 1, 34.8, 41.8, 19.4, 29.7),
                RoutingFileEntry("ro", "Romania", "$baseUrl/ro-routing.bin", 15_000_000, "", all, 1, 43.6, 48.3, 20.3, 29.7),
                RoutingFileEntry("hu", "Hungary", "$baseUrl/hu-routing.bin", 12_000_000, "", all, 1, 45.7, 48.6, 16.1, 22.9),
                RoutingFileEntry("hr", "Croatia", "$baseUrl/hr-routing.bin", 8_000_000, "", all, 1, 42.4, 46.6, 13.5, 19.4),
                // US city regions
                RoutingFileEntry("us-nyc", "New York City", "$baseUrl/us-nyc-routing.bin", 25_000_000, "", all, 1, 40.5, 40.9, -74.3, -73.7),
                RoutingFileEntry("us-la", "Los Angeles", "$baseUrl/us-la-routing.bin", 28_000_000, "", all, 1, 33.7, 34.3, -118.7, -118.0),
                RoutingFileEntry("us-sf", "San Francisco Bay", "$baseUrl/us-sf-routing.bin", 18_000_000, "", all, 1, 37.2, 37.9, -122.5, -121.8),
                // Asia
                RoutingFileEntry("jp-tokyo", "Tokyo", "$baseUrl/jp-tokyo-routing.bin", 30_000_000, "", all, 1, 35.5, 35.9, 139.5, 140.0),
                // Oceania
                RoutingFileEntry("au-sydney", "Sydney", "$baseUrl/au-sydney-routing.bin", 15_000_000, "", all, 1, -33.9, -33.6, 151.0, 151.4),
                // South America
                RoutingFileEntry("br-saopaulo", "Sao Paulo", "$baseUrl/br-saopaulo-routing.bin", 22_000_000, "", all, 1, -23.8, -23.3, -46.9, -46.3),
            ),
        )
    }
}
