/*
 * Downloads one map region for offline use. It computes the tiles covering the region's bounding
 * box, fetches each missing tile into the OSMDroid tile cache, optionally loads points of interest
 * into poiDatabase, and saves metadata. Progress goes through updateProgress the whole way: tiles
 * fill 0 to 0.9, the POI step ends at 0.95, and success reports 1. After success it starts routing
 * and street-index downloads when they are absent. Cancelling deletes the region's stored data and
 * resets its state, while other failures report ERROR.
 */
package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.model.DownloadedRegionMetadata
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.data.model.RegionDownloadProgress
import com.jalvodor.messenger.data.model.RegionDownloadState

import java.io.File

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * coroutineScope gives the body a scope, so ensureActive and delay observe the caller's
 * cancellation.
 */
internal suspend fun OfflineMapManager.downloadRegionData(region: MapRegion) = coroutineScope {
    val regionId = region.id
    android.util.Log.d("OfflineMapManager", "Coroutine started for $regionId")
    updateProgress(regionId, RegionDownloadProgress(regionId, 0f, RegionDownloadState.DOWNLOADING))

    try {
        // Download tiles at zoom 6-13
        val minZoom = 6
        val maxZoom = 13
        val tiles = calculateTileCoordinates(
            region.minLat, region.maxLat, region.minLon, region.maxLon,
            minZoom, maxZoom,
        )

        val totalTiles = tiles.size
        android.util.Log.d("OfflineMapManager", "Region $regionId: $totalTiles tiles to download (zoom $minZoom-$maxZoom)")

        // An empty tile list ends the download as ERROR before any tile list file or directory is
        // written.
        if (totalTiles == 0) {
            updateProgress(regionId, RegionDownloadProgress(
                regionId, 0f, RegionDownloadState.ERROR, "No tiles to download",
            ))
            return@coroutineScope
        }

        var downloadedTiles = 0
        var errorCount = 0
        val osmTileDir = getOsmDroidTileCacheDir()
        // Listed before any is written, so deleting the region (or a cancel's cleanup) removes them.
        storageManager.tileListFile(regionId).writeText(
            tiles.joinToString("\n") { (zoom, x, y) -> File(osmTileDir, "Mapnik/$zoom/$x/$y.png.tile").path }
        )

        for ((zoom, x, y) in tiles) {
            // Throws CancellationException once the job is cancelled, which routes control to the
            // cleanup catch below instead of finishing the loop.
            ensureActive()

            // OSMDroid tile cache layout:
            // base/Mapnik/zoom/x/y.png.tile
            val tileDir = File(osmTileDir, "Mapnik/$zoom/$x")
            tileDir.mkdirs()
            val tileFile = File(tileDir, "$y.png.tile")

            // Tile already cached: count it and skip the download and throttle
            if (tileFile.exists() && tileFile.length() > 0L) {
                downloadedTiles++
                updateProgress(regionId, RegionDownloadProgress(
                    regionId, downloadedTiles.toFloat() / totalTiles.toFloat() * 0.9f, RegionDownloadState.DOWNLOADING,
                ))
                continue
            }

            try {
                val tileUrl = "https://tile.openstreetmap.org/$zoom/$x/$y.png"
                downloadTileFile(tileUrl, tileFile)
                downloadedTiles++
            } catch (e: Exception) {
                errorCount++
                android.util.Log.w("OfflineMapManager", "Failed tile $zoom/$x/$y: ${e.message}")
            }

            // Failed tiles never raise downloadedTiles, so a region with errors ends the loop
            // below 0.9 and ends in ERROR.
            val progress = downloadedTiles.toFloat() / totalTiles.toFloat()
            // With 200 tiles and 50 counted so far, the reported fraction is 50 / 200 * 0.9 =
            // 0.225.
            updateProgress(regionId, RegionDownloadProgress(
                regionId, progress * 0.9f, RegionDownloadState.DOWNLOADING,
            ))

            // The check uses the success count, so a failed tile delays whenever that count sits
            // on a multiple of 10, including 0 before any tile has succeeded.
            if (downloadedTiles % 10 == 0) {
                delay(100) // Throttle
            }
        }

        android.util.Log.d("OfflineMapManager", "Region $regionId: downloaded $downloadedTiles/$totalTiles tiles ($errorCount errors)")

        // A single failed tile stops here, before the POI and metadata steps, so no metadata is
        // saved and the state stays ERROR.
        if (errorCount > 0) {
            updateProgress(regionId, RegionDownloadProgress(
                regionId, 0f, RegionDownloadState.ERROR, "$errorCount of $totalTiles tiles failed to download",
            ))
            return@coroutineScope
        }

        // Download POIs if available
        storageManager.tilesDir(regionId).mkdirs()
        updateProgress(regionId, RegionDownloadProgress(regionId, 0.9f, RegionDownloadState.DOWNLOADING))

        // POI problems are only logged: the region still completes, and poiCount later reports
        // whatever the database holds.
        if (region.poiUrl.isNotBlank()) {
            try {
                val poiTempFile = File(storageManager.regionDir(regionId), "pois_temp.json")
                downloadFile(region.poiUrl, poiTempFile)
                val poiJson = poiTempFile.readText()
                val pois = json.decodeFromString<List<MapPOI>>(poiJson)
                poiDatabase.insertPOIs(regionId, pois)
                poiTempFile.delete()
            } catch (e: Exception) {
                android.util.Log.w("OfflineMapManager", "Failed to download/parse POIs for $regionId: ${e.message}")
            }
        }

        updateProgress(regionId, RegionDownloadProgress(regionId, 0.95f, RegionDownloadState.DOWNLOADING))

        // Save metadata
        val metadata = DownloadedRegionMetadata(
            regionId = regionId,
            version = region.version,
            downloadedAt = System.currentTimeMillis(),
            sizeBytes = storageManager.regionStorageUsed(regionId),
            tileCount = downloadedTiles,
            poiCount = poiDatabase.poiCount(regionId),
        )
        // Reached only when errorCount is 0, and each tile raises either downloadedTiles or
        // errorCount, so tileCount here equals totalTiles. sizeBytes is measured after the POI
        // step.
        storageManager.saveMetadata(metadata)

        updateProgress(regionId, RegionDownloadProgress(
            regionId, 1f, RegionDownloadState.DOWNLOADED,
        ))

        refreshStorageUsage()
        android.util.Log.d("OfflineMapManager", "Downloaded region $regionId successfully ($downloadedTiles tiles)")

        // Auto-download routing data if not already downloaded
        if (!offlineRoutingManager.isRoutingAvailable(regionId)) {
            // This runs after DOWNLOADED was reported. If either auto-download throws a
            // non-cancellation exception, the generic catch below replaces that state with ERROR.
            android.util.Log.d("OfflineMapManager", "Auto-downloading routing for $regionId")
            offlineRoutingManager.downloadRouting(regionId)
        }

        // Auto-download streets index for search if not already downloaded
        if (!offlineStreetDatabase.isAvailable(regionId)) {
            android.util.Log.d("OfflineMapManager", "Auto-downloading street index for $regionId")
            offlineStreetDatabase.downloadIndex(regionId)
        }

    } catch (e: kotlinx.coroutines.CancellationException) {
        // Clean up partial download
        storageManager.deleteRegion(regionId)
        // This catch must come before the generic Exception catch, because CancellationException
        // is an Exception. Without it, a cancel would be reported as ERROR and skip the cleanup.
        // The exception is not rethrown, so the function returns normally after resetting the
        // state.
        updateProgress(regionId, RegionDownloadProgress(regionId, 0f, RegionDownloadState.NOT_DOWNLOADED))
        android.util.Log.d("OfflineMapManager", "Download cancelled for $regionId")
    } catch (e: Exception) {
        // The exception message may be null, and the ERROR progress then carries a null text.
        android.util.Log.e("OfflineMapManager", "Download failed for $regionId: ${e.message}")
        updateProgress(regionId, RegionDownloadProgress(
            regionId, 0f, RegionDownloadState.ERROR, e.message,
        ))
    }
}
