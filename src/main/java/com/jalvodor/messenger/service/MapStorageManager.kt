/*
 * Maps the on-disk layout of the offline map regions and manages their lifecycle. Path getters for
 * a region create its directory, but the metadata, size and deletion paths build the same path
 * without creating anything. Writing metadata is what marks a region as downloaded, and listing,
 * deletion and sharing of cached tiles between regions all depend on that marker.
 */
package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.data.model.DownloadedRegionMetadata
import java.io.File
import java.security.MessageDigest
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.serialization.json.Json

/**
 * Files of the offline maps, under the app's private files directory:
 *
 *   maps/
 *   ├── manifest.json              cached region manifest (OfflineMapManager)
 *   ├── routing/                   routing data (OfflineRoutingManager)
 *   └── regions/{regionId}/
 *       ├── metadata.json          DownloadedRegionMetadata, written when a download completes
 *       ├── pois.db                POI database (MapPOIDatabase)
 *       ├── tiles.txt              the files in osmdroid's tile cache the download writes, one a line
 *       └── tiles/                 region tiles
 */
@Singleton
class MapStorageManager @Inject constructor(
    private val context: Context,
) {
    /**
     * Unknown keys are ignored, so metadata with fields this class does not define still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Root of all offline map data; created on first use. */
    val mapsRoot: File
        get() = File(context.filesDir, "maps").also { it.mkdirs() }

    private val regionsRoot: File
        get() = File(mapsRoot, "regions")

    /**
     * Calling this creates the region's directory as a side effect, as do tilesDir, poisDbFile and
     * tileListFile.
     */
    fun regionDir(regionId: String): File = File(regionsRoot, regionId).also { it.mkdirs() }

    fun tilesDir(regionId: String): File = File(regionDir(regionId), "tiles")

    fun poisDbFile(regionId: String): File = File(regionDir(regionId), "pois.db")

    /**
     * The path is built without regionDir, so checking or writing metadata never creates a
     * directory for an unknown region.
     */
    private fun metadataFile(regionId: String): File = File(File(regionsRoot, regionId), "metadata.json")

    fun saveMetadata(metadata: DownloadedRegionMetadata) {
        metadataFile(metadata.regionId).also { it.parentFile?.mkdirs() }
            .writeText(json.encodeToString(DownloadedRegionMetadata.serializer(), metadata))
    }

    /**
     * A region counts as downloaded once its metadata is stored, which a download does last; a
     * directory that only holds a POI database (opened by a search) does not count.
     */
    fun isRegionDownloaded(regionId: String): Boolean = metadataFile(regionId).exists()

    /**
     * A missing regions directory makes listFiles return null, which gives an empty list.
     */
    fun listDownloadedRegionIds(): List<String> =
        regionsRoot.listFiles()
            ?.filter { it.isDirectory && isRegionDownloaded(it.name) }
            ?.map { it.name }
            ?: emptyList()

    /** Where a region's download lists its tiles' files in osmdroid's cache. */
    fun tileListFile(regionId: String): File = File(regionDir(regionId), "tiles.txt")

    /**
     * Each line is used as a file path as it stands; with no list file there is nothing to delete.
     */
    private fun tileFiles(regionId: String): List<String> =
        tileListFile(regionId).takeIf { it.exists() }?.readLines() ?: emptyList()

    /** Deletes the region's files and its tiles in osmdroid's cache, less those another downloaded region lists. */
    fun deleteRegion(regionId: String) {
        // For example, if region A lists f1 and f2 and region B lists f2, deleting A removes only
        // f1.
        val kept = listDownloadedRegionIds().filter { it != regionId }.flatMap { tileFiles(it) }.toSet()
        tileFiles(regionId).filter { it !in kept }.forEach { File(it).delete() }
        // The region's own directory, including tiles.txt and metadata.json, goes last, so it
        // stops counting as downloaded.
        File(regionsRoot, regionId).deleteRecursively()
    }

    /** Bytes stored for one region. */
    fun regionStorageUsed(regionId: String): Long = sizeOf(File(regionsRoot, regionId))

    /** Bytes stored for all downloaded regions (routing data and street indexes are counted apart). */
    fun totalStorageUsed(): Long = sizeOf(regionsRoot)

    /** Lower-case hex SHA-256 of a file. */
    fun sha256(file: File): String {
        // The file is read in 8 KB chunks, so large files are never loaded whole.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read: Int
            while (input.read(buffer).also { read = it } != -1) {
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two hex digits, so the result is always 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Files are summed recursively through subdirectories, and a path that does not exist counts
     * as 0.
     */
    private fun sizeOf(dir: File): Long =
        if (!dir.exists()) 0L else dir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
