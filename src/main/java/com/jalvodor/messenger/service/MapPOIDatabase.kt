/*
 * Stores and searches points of interest in one SQLite file per downloaded region, with the file
 * location and the list of regions supplied by the storage manager. Every public method opens the
 * region's database through openDb, runs its query and closes the database again before returning,
 * so no connection is held between calls. openDb creates the table each time, and also the
 * full-text index and its triggers where SQLite supports them. Cross-region searches visit regions
 * in the order the storage manager lists them and stop once enough rows are found. Full-text
 * searches fall back to LIKE matching when the index query throws.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.POICategory
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-region SQLite database for Points of Interest.
 * Schema includes FTS5 virtual table for full-text search.
 *
 * Table: pois (id TEXT PK, name TEXT, category TEXT, lat REAL, lon REAL,
 *              address TEXT, phone TEXT, website TEXT, region_id TEXT, tags TEXT)
 */
@Singleton
class MapPOIDatabase @Inject constructor(
    private val context: Context,
    private val storageManager: MapStorageManager
) {
    companion object {
        private const val TAG = "MapPOIDatabase"
        private const val TABLE_POIS = "pois"
        private const val TABLE_FTS = "pois_fts"
    }

    /**
     * Returns null instead of throwing when the file cannot be opened or the base table cannot be
     * created, because failures in the full-text setup are caught inside ensureSchema. Every
     * caller treats null as an empty result, or as zero in poiCount.
     */
    private fun openDb(regionId: String): SQLiteDatabase? {
        return try {
            val dbFile = storageManager.poisDbFile(regionId)
            val db = SQLiteDatabase.openOrCreateDatabase(dbFile, null)
            ensureSchema(db)
            db
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open POI db for $regionId: ${e.message}")
            null
        }
    }

    private fun ensureSchema(db: SQLiteDatabase) {
        // Every statement here and in ensureFullTextSearch uses IF NOT EXISTS, so running them on
        // each open changes nothing once the schema exists and leaves stored rows alone.
        db.execSQL("""
            CREATE TABLE IF NOT EXISTS $TABLE_POIS (
                id TEXT PRIMARY KEY,
                name TEXT NOT NULL,
                category TEXT NOT NULL DEFAULT 'other',
                lat REAL NOT NULL,
                lon REAL NOT NULL,
                address TEXT DEFAULT '',
                phone TEXT DEFAULT '',
                website TEXT DEFAULT '',
                region_id TEXT NOT NULL,
                tags TEXT DEFAULT ''
            )
        """)

        // Without the fts5 module (SQLite builds that lack it) the full-text table can't be made;
        // the POI table still works and the searches fall back to LIKE.
        try {
            ensureFullTextSearch(db)
        } catch (e: Exception) {
            Log.w(TAG, "Full-text search unavailable: ${e.message}")
        }
    }

    /**
     * The index is an external-content table: it keeps only the index and reads column text from
     * pois by rowid. It stays correct only while the three triggers below mirror every insert,
     * delete and update on pois.
     */
    private fun ensureFullTextSearch(db: SQLiteDatabase) {
        // FTS5 virtual table for full-text search on name, category, address, tags
        db.execSQL("""
            CREATE VIRTUAL TABLE IF NOT EXISTS $TABLE_FTS
            USING fts5(name, category, address, tags, content=$TABLE_POIS, content_rowid=rowid)
        """)

        // Triggers to keep FTS in sync
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS ${TABLE_POIS}_ai AFTER INSERT ON $TABLE_POIS BEGIN
                INSERT INTO $TABLE_FTS(rowid, name, category, address, tags)
                VALUES (new.rowid, new.name, new.category, new.address, new.tags);
            END
        """)
        // An external-content index removes entries through an inserted row whose first column
        // names the table and holds 'delete', together with the old values, so it can drop exactly
        // the tokens it once added.
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS ${TABLE_POIS}_ad AFTER DELETE ON $TABLE_POIS BEGIN
                INSERT INTO $TABLE_FTS($TABLE_FTS, rowid, name, category, address, tags)
                VALUES ('delete', old.rowid, old.name, old.category, old.address, old.tags);
            END
        """)
        // An update is indexed as a delete of the old values followed by an insert of the new ones
        // under the same rowid.
        db.execSQL("""
            CREATE TRIGGER IF NOT EXISTS ${TABLE_POIS}_au AFTER UPDATE ON $TABLE_POIS BEGIN
                INSERT INTO $TABLE_FTS($TABLE_FTS, rowid, name, category, address, tags)
                VALUES ('delete', old.rowid, old.name, old.category, old.address, old.tags);
                INSERT INTO $TABLE_FTS(rowid, name, category, address, tags)
                VALUES (new.rowid, new.name, new.category, new.address, new.tags);
            END
        """)
    }

    /**
     * Insert POIs into a region's database.
     */
    fun insertPOIs(regionId: String, pois: List<MapPOI>) {
        // When the database cannot be opened, nothing is written and the caller gets no error.
        val db = openDb(regionId) ?: return
        try {
            // Lets REPLACE fire the delete trigger for the rows it removes.
            db.execSQL("PRAGMA recursive_triggers = ON")
            // All rows go in one transaction. setTransactionSuccessful is reached only after the
            // last row, so if any row throws, endTransaction in finally rolls back the whole
            // batch.
            db.beginTransaction()
            val stmt = db.compileStatement("""
                INSERT OR REPLACE INTO $TABLE_POIS
                (id, name, category, lat, lon, address, phone, website, region_id, tags)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """)
            // The statement is compiled once and rebound for each POI. A POI whose id already
            // exists replaces the stored row.
            for (poi in pois) {
                stmt.clearBindings()
                stmt.bindString(1, poi.id)
                stmt.bindString(2, poi.name)
                // Category is stored as the lower-cased enum name. searchByCategory queries for
                // this form, and cursorToPOI upper-cases it back.
                stmt.bindString(3, poi.category.name.lowercase())
                stmt.bindDouble(4, poi.lat)
                stmt.bindDouble(5, poi.lon)
                stmt.bindString(6, poi.address)
                stmt.bindString(7, poi.phone)
                stmt.bindString(8, poi.website)
                stmt.bindString(9, poi.regionId)
                // Tags are stored comma-joined, e.g. [cafe, wifi] becomes "cafe,wifi"; cursorToPOI
                // splits on the same comma.
                stmt.bindString(10, poi.tags.joinToString(","))
                stmt.executeInsert()
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Inserted ${pois.size} POIs for region $regionId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to insert POIs: ${e.message}")
        } finally {
            db.endTransaction()
            db.close()
        }
    }

    /**
     * Full-text search across all downloaded regions.
     */
    fun search(query: String, limit: Int = 50): List<MapPOI> {
        val results = mutableListOf<MapPOI>()
        val regionIds = storageManager.listDownloadedRegionIds()

        for (regionId in regionIds) {
            // Each region is asked only for the rows still missing. With limit 50, a region
            // returning 30 leaves 20 for the next one, and the loop stops once 50 are collected.
            results.addAll(searchInRegion(regionId, query, limit - results.size))
            if (results.size >= limit) break
        }
        return results.take(limit)
    }

    fun searchInRegion(regionId: String, query: String, limit: Int = 50): List<MapPOI> {
        val db = openDb(regionId) ?: return emptyList()
        val results = mutableListOf<MapPOI>()

        try {
            // Try FTS5 first
            val ftsQuery = query.trim().split(Regex("\\s+")).joinToString(" ") { "$it*" }
            val cursor = db.rawQuery("""
                SELECT p.id, p.name, p.category, p.lat, p.lon, p.address, p.phone, p.website, p.region_id, p.tags
                FROM $TABLE_POIS p
                JOIN $TABLE_FTS f ON p.rowid = f.rowid
                WHERE $TABLE_FTS MATCH ?
                LIMIT ?
            """, arrayOf(ftsQuery, limit.toString()))

            while (cursor.moveToNext()) {
                results.add(cursorToPOI(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            // FTS query failed — fall back to LIKE search
            Log.w(TAG, "FTS search failed, falling back to LIKE: ${e.message}")
            // Any exception lands here, including a missing pois_fts table or a query FTS5 cannot
            // parse. The fallback looks for the untrimmed query as one substring of name, address
            // or category; tags are not searched.
            try {
                val cursor = db.rawQuery("""
                    SELECT id, name, category, lat, lon, address, phone, website, region_id, tags
                    FROM $TABLE_POIS
                    WHERE name LIKE ? OR address LIKE ? OR category LIKE ?
                    LIMIT ?
                """, arrayOf("%$query%", "%$query%", "%$query%", limit.toString()))

                while (cursor.moveToNext()) {
                    results.add(cursorToPOI(cursor))
                }
                cursor.close()
            } catch (e2: Exception) {
                Log.e(TAG, "LIKE search also failed: ${e2.message}")
            }
        } finally {
            // Closed in finally, so the connection is released whichever branch ran.
            db.close()
        }
        return results
    }

    /**
     * Search addresses across all regions.
     * Uses FTS5 matching on the address column.
     */
    fun searchByAddress(query: String, limit: Int = 20): List<MapPOI> {
        val results = mutableListOf<MapPOI>()
        val regionIds = storageManager.listDownloadedRegionIds()

        for (regionId in regionIds) {
            // Same remainder scheme as search, with a default of 20.
            results.addAll(searchByAddressInRegion(regionId, query, limit - results.size))
            if (results.size >= limit) break
        }
        return results.take(limit)
    }

    fun searchByAddressInRegion(regionId: String, query: String, limit: Int = 20): List<MapPOI> {
        val db = openDb(regionId) ?: return emptyList()
        val results = mutableListOf<MapPOI>()

        try {
            // Use MATCH on the address column specifically
            val ftsQuery = query.trim().split(Regex("\\s+"))
                .joinToString(" ") { "address:$it*" }
            val cursor = db.rawQuery("""
                SELECT p.id, p.name, p.category, p.lat, p.lon, p.address, p.phone, p.website, p.region_id, p.tags
                FROM $TABLE_POIS p
                JOIN $TABLE_FTS f ON p.rowid = f.rowid
                WHERE $TABLE_FTS MATCH ?
                LIMIT ?
            """, arrayOf(ftsQuery, limit.toString()))

            while (cursor.moveToNext()) {
                results.add(cursorToPOI(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            Log.w(TAG, "FTS address search failed, falling back to LIKE: ${e.message}")
            try {
                // The fallback checks only the address column, using the untrimmed query as a
                // single substring.
                val cursor = db.rawQuery("""
                    SELECT id, name, category, lat, lon, address, phone, website, region_id, tags
                    FROM $TABLE_POIS
                    WHERE address LIKE ?
                    LIMIT ?
                """, arrayOf("%$query%", limit.toString()))

                while (cursor.moveToNext()) {
                    results.add(cursorToPOI(cursor))
                }
                cursor.close()
            } catch (e2: Exception) {
                Log.e(TAG, "LIKE address search also failed: ${e2.message}")
            }
        } finally {
            db.close()
        }
        return results
    }

    /**
     * Search by POI category.
     */
    fun searchByCategory(regionId: String, category: POICategory, limit: Int = 100): List<MapPOI> {
        val db = openDb(regionId) ?: return emptyList()
        val results = mutableListOf<MapPOI>()

        try {
            // Exact match against the lower-cased enum name written by insertPOIs. A failure here
            // returns what was read so far, with no fallback.
            val cursor = db.rawQuery("""
                SELECT id, name, category, lat, lon, address, phone, website, region_id, tags
                FROM $TABLE_POIS
                WHERE category = ?
                LIMIT ?
            """, arrayOf(category.name.lowercase(), limit.toString()))

            while (cursor.moveToNext()) {
                results.add(cursorToPOI(cursor))
            }
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, "Category search failed: ${e.message}")
        } finally {
            db.close()
        }
        return results
    }

    /**
     * Search POIs near a location within radius.
     */
    fun searchNearby(lat: Double, lon: Double, radiusKm: Double = 5.0, limit: Int = 50): List<MapPOI> {
        val results = mutableListOf<MapPOI>()
        val regionIds = storageManager.listDownloadedRegionIds()
        // Approximate degree offset
        val latDelta = radiusKm / 111.0
        val lonDelta = radiusKm / (111.0 * Math.cos(Math.toRadians(lat)))

        for (regionId in regionIds) {
            val db = openDb(regionId) ?: continue
            try {
                // This is a bounding-box filter, not a distance test. Rows in the box corners can
                // lie up to about 1.41 times radiusKm away, and results are not ordered by
                // distance.
                val cursor = db.rawQuery("""
                    SELECT id, name, category, lat, lon, address, phone, website, region_id, tags
                    FROM $TABLE_POIS
                    WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?
                    LIMIT ?
                """, arrayOf(
                    (lat - latDelta).toString(), (lat + latDelta).toString(),
                    (lon - lonDelta).toString(), (lon + lonDelta).toString(),
                    limit.toString()
                ))

                while (cursor.moveToNext()) {
                    results.add(cursorToPOI(cursor))
                }
                cursor.close()
            } catch (e: Exception) {
                Log.e(TAG, "Nearby search failed for $regionId: ${e.message}")
            } finally {
                db.close()
            }
            if (results.size >= limit) break
        }
        // Unlike search, each region is asked for the full limit instead of the remainder, so take
        // trims any overflow from the last region.
        return results.take(limit)
    }

    /**
     * Get count of POIs in a region.
     */
    fun poiCount(regionId: String): Int {
        // Returns 0 both for an empty region and when the database cannot be opened or queried;
        // the two cases look the same to callers.
        val db = openDb(regionId) ?: return 0
        return try {
            val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_POIS", null)
            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()
            count
        } catch (e: Exception) { 0 } finally { db.close() }
    }

    private fun cursorToPOI(cursor: android.database.Cursor): MapPOI {
        val categoryStr = cursor.getString(cursor.getColumnIndexOrThrow("category"))
        val category = try {
            // Reverses the lower-casing done on insert. A string that names no constant yields
            // POICategory.OTHER instead of failing the row.
            POICategory.valueOf(categoryStr.uppercase())
        } catch (e: Exception) { POICategory.OTHER }

        // Null or blank tags give an empty list, while "cafe,wifi" splits back to [cafe, wifi].
        val tagsStr = cursor.getString(cursor.getColumnIndexOrThrow("tags"))

        return MapPOI(
            id = cursor.getString(cursor.getColumnIndexOrThrow("id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            category = category,
            lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat")),
            lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon")),
            address = cursor.getString(cursor.getColumnIndexOrThrow("address")),
            phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
            website = cursor.getString(cursor.getColumnIndexOrThrow("website")),
            regionId = cursor.getString(cursor.getColumnIndexOrThrow("region_id")),
            tags = if (tagsStr.isNullOrBlank()) emptyList() else tagsStr.split(",")
        )
    }
}
