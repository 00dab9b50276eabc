/*
 * Backs the map screen. It holds the camera position, the user's location fix, search results, the
 * selected place, routing and navigation state as StateFlows, and it passes region, routing and
 * street-index downloads on to the offline managers. A location fix is requested once at
 * construction; it sets the map centre and loads the nearby POI list. Searches query the offline
 * street and POI stores first and call the public Nominatim service only when those return
 * nothing. Routes try the offline router, then OSRM over HTTP, then a straight-line estimate. All
 * of this work runs on the IO dispatcher inside viewModelScope, and errors are logged rather than
 * thrown.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.MapPOI
import com.jalvodor.messenger.data.model.MapRegion
import com.jalvodor.messenger.data.model.MapRoute
import com.jalvodor.messenger.data.model.POICategory
import com.jalvodor.messenger.data.model.RegionDownloadProgress
import com.jalvodor.messenger.data.model.RegionDownloadState
import com.jalvodor.messenger.data.model.RouteManeuver
import com.jalvodor.messenger.data.model.RouteMode
import com.jalvodor.messenger.data.model.RoutePoint
import com.jalvodor.messenger.data.model.RoutingDownloadProgress
import com.jalvodor.messenger.data.model.RoutingDownloadState
import com.jalvodor.messenger.data.model.RoutingFileEntry
import com.jalvodor.messenger.data.model.RoutingManifest
import com.jalvodor.messenger.data.model.StreetDownloadProgress
import com.jalvodor.messenger.data.model.StreetDownloadState
import com.jalvodor.messenger.data.model.StreetResult
import com.jalvodor.messenger.network.location.LocationSharingManager
import com.jalvodor.messenger.service.MapPOIDatabase
import com.jalvodor.messenger.service.MapServers
import com.jalvodor.messenger.service.OfflineMapManager
import com.jalvodor.messenger.service.OfflineRoutingManager
import com.jalvodor.messenger.service.OfflineStreetDatabase
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.tasks.await
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the injected application context for the permission check, the fused location client and
 * the instruction strings in the nav_* resources.
 */
@HiltViewModel
class MapViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val offlineMapManager: OfflineMapManager,
    private val poiDatabase: MapPOIDatabase,
    private val offlineRoutingManager: OfflineRoutingManager,
    private val offlineStreetDatabase: OfflineStreetDatabase
) : ViewModel() {

    companion object {
        private const val TAG = "MapViewModel"
    }

    // ── Region Download State ────────────────────────────────────

    val regions: StateFlow<List<MapRegion>> = offlineMapManager.regions
    val downloadProgress: StateFlow<Map<String, RegionDownloadProgress>> = offlineMapManager.downloadProgress
    val isLoadingManifest: StateFlow<Boolean> = offlineMapManager.isLoadingManifest
    val totalStorageUsed: StateFlow<Long> = offlineMapManager.totalStorageUsed

    // ── User Location ────────────────────────────────────────────

    private val _userLocation = MutableStateFlow<Location?>(null)
    val userLocation: StateFlow<Location?> = _userLocation.asStateFlow()

    /**
     * Default map centre, used until a location fix, a selected place or a map move replaces it.
     */
    private val _mapCenterLat = MutableStateFlow(48.8566)
    val mapCenterLat: StateFlow<Double> = _mapCenterLat.asStateFlow()

    private val _mapCenterLon = MutableStateFlow(2.3522)
    val mapCenterLon: StateFlow<Double> = _mapCenterLon.asStateFlow()

    /**
     * Starting zoom; centerOnLocation raises it to 15 and selectPOI to 16.
     */
    private val _mapZoom = MutableStateFlow(12f)
    val mapZoom: StateFlow<Float> = _mapZoom.asStateFlow()

    /**
     * Set to true only after requestUserLocation gets a non-null fix; nothing in this class sets
     * it back to false.
     */
    private val _hasInitialLocation = MutableStateFlow(false)
    val hasInitialLocation: StateFlow<Boolean> = _hasInitialLocation.asStateFlow()

    // ── Search ───────────────────────────────────────────────────

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _searchResults = MutableStateFlow<List<MapPOI>>(emptyList())
    val searchResults: StateFlow<List<MapPOI>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    /**
     * Holds the running text search so that a newer query can cancel it; category searches do not
     * use this job.
     */
    private var searchJob: Job? = null

    /**
     * Address matches whose ids are not already among the name matches in searchResults.
     */
    private val _addressResults = MutableStateFlow<List<MapPOI>>(emptyList())
    val addressResults: StateFlow<List<MapPOI>> = _addressResults.asStateFlow()

    // ── Address Search ────────────────────────────────────────────

    private val _streetResults = MutableStateFlow<List<StreetResult>>(emptyList())
    val streetResults: StateFlow<List<StreetResult>> = _streetResults.asStateFlow()

    // ── Selected POI / Category ──────────────────────────────────

    private val _selectedPOI = MutableStateFlow<MapPOI?>(null)
    val selectedPOI: StateFlow<MapPOI?> = _selectedPOI.asStateFlow()

    private val _selectedCategory = MutableStateFlow<POICategory?>(null)
    val selectedCategory: StateFlow<POICategory?> = _selectedCategory.asStateFlow()

    // ── Routing ──────────────────────────────────────────────────

    private val _activeRoute = MutableStateFlow<MapRoute?>(null)
    val activeRoute: StateFlow<MapRoute?> = _activeRoute.asStateFlow()

    private val _routeMode = MutableStateFlow(RouteMode.DRIVING)
    val routeMode: StateFlow<RouteMode> = _routeMode.asStateFlow()

    private val _isNavigating = MutableStateFlow(false)
    val isNavigating: StateFlow<Boolean> = _isNavigating.asStateFlow()

    /**
     * Position in activeRoute.maneuvers; nextManeuver keeps it at or below the last index.
     */
    private val _currentManeuverIndex = MutableStateFlow(0)
    val currentManeuverIndex: StateFlow<Int> = _currentManeuverIndex.asStateFlow()

    // ── Routing Downloads ────────────────────────────────────────

    val routingDownloadProgress: StateFlow<Map<String, RoutingDownloadProgress>> = offlineRoutingManager.downloadProgress
    val routingManifest: StateFlow<RoutingManifest?> = offlineRoutingManager.routingManifest
    val totalRoutingStorage: StateFlow<Long> = offlineRoutingManager.totalRoutingStorage

    // ── Street Index Downloads ────────────────────────────────────

    val streetDownloadProgress: StateFlow<Map<String, StreetDownloadProgress>> = offlineStreetDatabase.downloadProgress

    // ── POI browsing (nearby) ────────────────────────────────────

    private val _visiblePOIs = MutableStateFlow<List<MapPOI>>(emptyList())
    val visiblePOIs: StateFlow<List<MapPOI>> = _visiblePOIs.asStateFlow()

    // ── Continent-Grouped Regions ─────────────────────────────────

    /** Regions grouped by continent (blank continents go to "Other"), sorted by continent name */
    val regionsByContinent: StateFlow<Map<String, List<MapRegion>>> = regions
        .map { list ->
            list.groupBy { it.continent.ifBlank { "Other" } }
                .toSortedMap()
        }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyMap())

    /**
     * The fix is requested once here; if permission is missing at this point, nothing is loaded
     * until requestUserLocation is called again.
     */
    init {
        requestUserLocation()
    }

    // ── Location ─────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    fun requestUserLocation() {
        // Only the fine-location permission is checked. Without it the call returns before any
        // coroutine is launched, so the user location stays null.
        if (ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Location permission not granted")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val client = LocationServices.getFusedLocationProviderClient(context)
                // Passes a fresh token to getCurrentLocation; this method never cancels the token,
                // so the request ends only through the location client or the scope.
                val cts = CancellationTokenSource()
                val loc = client.getCurrentLocation(
                    Priority.PRIORITY_HIGH_ACCURACY,
                    cts.token
                ).await()

                // getCurrentLocation can complete with null when no fix is available. In that case
                // the default centre, the null location and the empty POI list all stay as they
                // were. A non-null fix also loads POIs within the default 5 km of it.
                if (loc != null) {
                    _userLocation.value = loc
                    _mapCenterLat.value = loc.latitude
                    _mapCenterLon.value = loc.longitude
                    _hasInitialLocation.value = true
                    Log.d(TAG, "User location: ${loc.latitude}, ${loc.longitude}")

                    // Load nearby POIs
                    loadNearbyPOIs(loc.latitude, loc.longitude)
                }
            } catch (e: Exception) {
                Log.w(TAG, "Failed to get location: ${e.message}")
            }
        }
    }

    /**
     * Does nothing until a fix exists, so the camera cannot jump to an unknown position.
     */
    fun centerOnLocation() {
        val loc = _userLocation.value ?: return
        _mapCenterLat.value = loc.latitude
        _mapCenterLon.value = loc.longitude
        _mapZoom.value = 15f
    }

    /**
     * Only records the camera position; moving the map does not reload nearby POIs.
     */
    fun updateMapCenter(lat: Double, lon: Double) {
        _mapCenterLat.value = lat
        _mapCenterLon.value = lon
    }

    fun updateMapZoom(zoom: Float) {
        _mapZoom.value = zoom
    }

    // ── Search ───────────────────────────────────────────────────

    fun updateSearchQuery(query: String) {
        // The query is stored on every call, but a search runs only at two or more characters. A
        // single character matches neither branch, so the results of the previous longer query
        // stay on screen.
        _searchQuery.value = query
        if (query.length >= 2) {
            performSearch(query)
        } else if (query.isEmpty()) {
            _searchResults.value = emptyList()
            _addressResults.value = emptyList()
            _streetResults.value = emptyList()
        }
    }

    fun performSearch(query: String) {
        // Cancelling the previous job together with the isActive checks below keeps a slower,
        // older query from overwriting the results of a newer one.
        searchJob?.cancel()
        searchJob = viewModelScope.launch(Dispatchers.IO) {
            _isSearching.value = true
            try {
                val streets = offlineStreetDatabase.searchAllStreets(query, 20)
                // Street matches are published first, so they can appear before the POI lookups
                // finish.
                if (!isActive) return@launch
                _streetResults.value = streets

                val nameResults = poiDatabase.search(query, 30)
                val addrResults = poiDatabase.searchByAddress(query, 20)
                val nameIds = nameResults.map { it.id }.toSet()
                // Removes address matches that the name search already returned. For example, name
                // ids {a, b} and address ids {b, c} give directAddress = [c].
                val directAddress = addrResults.filter { it.id !in nameIds }

                if (!isActive) return@launch
                _searchResults.value = nameResults
                _addressResults.value = directAddress

                // Nominatim is called only when all three offline lists are empty, and its results
                // go into searchResults alongside the still-empty address and street lists.
                if (nameResults.isEmpty() && directAddress.isEmpty() && streets.isEmpty()) {
                    val online = searchNominatim(query)
                    if (isActive) _searchResults.value = online
                }
            } catch (e: Exception) {
                Log.e(TAG, "Search failed: ${e.message}")
                if (isActive) {
                    _searchResults.value = emptyList()
                    _addressResults.value = emptyList()
                    _streetResults.value = emptyList()
                }
            } finally {
                // A cancelled job leaves the flag alone; the newer job has already set it to true
                // and clears it when it finishes.
                if (isActive) _isSearching.value = false
            }
        }
    }

    /**
     * Runs synchronously on the calling thread and returns an empty list on any network or JSON
     * error, so callers never see an exception.
     */
    private fun searchNominatim(query: String, limit: Int = 20): List<MapPOI> {
        return try {
            val encoded = URLEncoder.encode(query, "UTF-8")
            val lat = _userLocation.value?.latitude
            val lon = _userLocation.value?.longitude
            // When a fix exists, a box of ±0.5 degrees around it is sent with bounded=0, which
            // biases results toward the user rather than restricting them. For example, lat 10,
            // lon 20 gives viewbox=19.5,10.5,20.5,9.5.
            val bias = if (lat != null && lon != null)
                "&viewbox=${lon - 0.5},${lat + 0.5},${lon + 0.5},${lat - 0.5}&bounded=0"
            else ""

            // The full Nominatim URL goes through MapServers.url before it is opened; the query is
            // URL-encoded as UTF-8 and limit defaults to 20.
            val url = URL(MapServers.url("https://nominatim.openstreetmap.org/search?q=$encoded&format=json&addressdetails=1&limit=$limit$bias"))
            val conn = url.openConnection() as HttpURLConnection
            conn.setRequestProperty("User-Agent", "OSHI-Android/1.0")
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Both the connect and read timeouts are 10 s; an error status or a timeout throws
            // here and ends in the catch below.
            val response = conn.inputStream.bufferedReader().readText()
            conn.disconnect()

            val arr = JSONArray(response)
            buildList {
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    val displayName = obj.optString("display_name", "")
                    // When name is blank, the first comma-separated part of display_name is used
                    // instead. For "Café X, Main St, Town" that gives "Café X".
                    val name = obj.optString("name", "").ifBlank {
                        displayName.split(",").firstOrNull()?.trim() ?: "Unknown"
                    }
                    // These lat and lon shadow the user-location values above. A result without
                    // coordinates gets 0.0 instead of being skipped.
                    val lat = obj.optDouble("lat", 0.0)
                    val lon = obj.optDouble("lon", 0.0)
                    val osmType = obj.optString("type", "")
                    val category = obj.optString("category", "")
                    val poiCategory = nominatimCategoryToPOI(category, osmType)

                    // With an address object, builds "road, house_number, place, country" from the
                    // non-blank parts, where place is city, else town, else village. Without one,
                    // it uses display_name minus its first part. For example, "Café X, Main St,
                    // Town" gives "Main St, Town".
                    val address = if (obj.has("address")) {
                        val a = obj.getJSONObject("address")
                        buildList {
                            a.optString("road", "").takeIf { it.isNotBlank() }?.let { add(it) }
                            a.optString("house_number", "").takeIf { it.isNotBlank() }?.let { add(it) }
                            a.optString("city", "").ifBlank { a.optString("town", "") }.ifBlank { a.optString("village", "") }.takeIf { it.isNotBlank() }?.let { add(it) }
                            a.optString("country", "").takeIf { it.isNotBlank() }?.let { add(it) }
                        }.joinToString(", ")
                    } else displayName.split(",").drop(1).joinToString(",").trim()

                    // The id uses osm_id, or the loop index when osm_id is missing. regionId
                    // "online" marks the result as coming from the network rather than from a
                    // downloaded region.
                    add(MapPOI(
                        id = "nominatim_${obj.optString("osm_id", i.toString())}",
                        name = name,
                        category = poiCategory,
                        lat = lat,
                        lon = lon,
                        address = address,
                        regionId = "online"
                    ))
                }
            }.also { Log.d(TAG, "Nominatim returned ${it.size} results for '$query'") }
        } catch (e: Exception) {
            Log.w(TAG, "Nominatim search failed: ${e.message}")
            emptyList()
        }
    }

    /**
     * Branches are tested in order and the first match wins. Most branches look only at the type;
     * railway stations and places of worship also check the category, and everything unmatched
     * becomes OTHER.
     */
    private fun nominatimCategoryToPOI(category: String, type: String): POICategory = when {
        type == "restaurant" -> POICategory.RESTAURANT
        type == "cafe" -> POICategory.CAFE
        type == "bar" || type == "pub" -> POICategory.BAR
        type == "hotel" || type == "hostel" || type == "motel" -> POICategory.HOTEL
        type == "hospital" || type == "clinic" || type == "doctors" -> POICategory.HOSPITAL
        type == "pharmacy" -> POICategory.PHARMACY
        type == "fuel" -> POICategory.GAS_STATION
        type == "atm" -> POICategory.ATM
        type == "bank" -> POICategory.BANK
        type == "supermarket" || type == "convenience" -> POICategory.SUPERMARKET
        type == "parking" -> POICategory.PARKING
        type == "police" -> POICategory.POLICE
        type == "post_office" -> POICategory.POST_OFFICE
        type == "school" || type == "university" || type == "college" -> POICategory.SCHOOL
        type == "museum" -> POICategory.MUSEUM
        type == "park" || type == "garden" -> POICategory.PARK
        type == "beach" -> POICategory.BEACH
        type == "aerodrome" || type == "airport" -> POICategory.AIRPORT
        // "station" alone is ambiguous, so only a railway station maps to TRAIN_STATION; any other
        // station falls through to OTHER.
        type == "station" && category == "railway" -> POICategory.TRAIN_STATION
        type == "bus_stop" || type == "bus_station" -> POICategory.BUS_STOP
        type == "charging_station" -> POICategory.EV_CHARGING
        type == "embassy" -> POICategory.EMBASSY
        category == "place_of_worship" || type == "church" || type == "mosque" -> POICategory.PLACE_OF_WORSHIP
        else -> POICategory.OTHER
    }

    /**
     * Launched on its own rather than as searchJob, so a later text search does not cancel it, and
     * its results go to the same searchResults list.
     */
    fun searchByCategory(category: POICategory) {
        _selectedCategory.value = category
        viewModelScope.launch(Dispatchers.IO) {
            _isSearching.value = true
            try {
                // Only regions whose state is DOWNLOADED are queried; regions that are still
                // downloading or missing are skipped.
                val downloaded = regions.value
                    .filter { offlineMapManager.getRegionState(it.id) == RegionDownloadState.DOWNLOADED }
                    .map { it.id }

                val results = mutableListOf<MapPOI>()
                for (regionId in downloaded) {
                    results.addAll(poiDatabase.searchByCategory(regionId, category, 20))
                    // Each region adds up to 20 results, and the loop stops once 50 or more are
                    // collected. For example, three regions returning 20 each reach 60, and
                    // take(50) trims that to 50.
                    if (results.size >= 50) break
                }
                // When no local match exists, the category's display name is sent to Nominatim as
                // a free-text query.
                if (results.isEmpty()) {
                    val online = searchNominatim(category.displayName)
                    _searchResults.value = online
                } else {
                    _searchResults.value = results.take(50)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Category search failed: ${e.message}")
            } finally {
                _isSearching.value = false
            }
        }
    }

    /**
     * Unlike clearCategorySearch, this also empties the query text.
     */
    fun clearSearch() {
        _searchQuery.value = ""
        _searchResults.value = emptyList()
        _addressResults.value = emptyList()
        _streetResults.value = emptyList()
        _selectedCategory.value = null
    }

    // ── POI Selection ────────────────────────────────────────────

    fun selectPOI(poi: MapPOI?) {
        // Passing null clears the selection and leaves the camera where it is; a place centres the
        // map at zoom 16.
        _selectedPOI.value = poi
        if (poi != null) {
            _mapCenterLat.value = poi.lat
            _mapCenterLon.value = poi.lon
            _mapZoom.value = 16f
        }
    }

    /** A place or address picked from the search results. */
    fun selectSearchResult(poi: MapPOI) {
        selectPOI(poi)
    }

    /** A street picked from the search results; the map centres on it like on a place. */
    fun selectStreetResult(street: StreetResult) {
        selectPOI(street.toMapPOI())
    }

    /** Leaves the category search: no category selected and its results dropped. */
    fun clearCategorySearch() {
        _selectedCategory.value = null
        _searchResults.value = emptyList()
        _addressResults.value = emptyList()
        _streetResults.value = emptyList()
    }

    /**
     * Replaces the whole visible list with the database results for the given radius, which
     * defaults to 5 km; on failure the previous list is kept.
     */
    fun loadNearbyPOIs(lat: Double, lon: Double, radiusKm: Double = 5.0) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val pois = poiDatabase.searchNearby(lat, lon, radiusKm)
                _visiblePOIs.value = pois
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load nearby POIs: ${e.message}")
            }
        }
    }

    // ── Routing ──────────────────────────────────────────────────

    fun setRouteMode(mode: RouteMode) {
        _routeMode.value = mode
    }

    /**
     * Returns silently when no location fix exists, so no route and no error state is produced.
     */
    fun calculateRoute(destLat: Double, destLon: Double) {
        val origin = _userLocation.value ?: return
        calculateRouteFromTo(origin.latitude, origin.longitude, destLat, destLon)
    }

    /**
     * Tries three sources in order and publishes the first that works: the offline router, then
     * OSRM, then a straight line. The current routeMode is read separately at each step.
     */
    fun calculateRouteFromTo(originLat: Double, originLon: Double, destLat: Double, destLon: Double) {
        // Try real offline routing first
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val offlineRoute = offlineRoutingManager.calculateRoute(
                    originLat, originLon, destLat, destLon, mode = _routeMode.value
                )

                if (offlineRoute != null) {
                    Log.d(TAG, "Using offline route")
                    _activeRoute.value = offlineRoute
                    return@launch
                }

                // Fallback: try OSRM online if available
                val osrmProfile = when (_routeMode.value) {
                    RouteMode.DRIVING -> "car"
                    RouteMode.WALKING -> "foot"
                    RouteMode.CYCLING -> "bike"
                }
                val osrmRoute = fetchOSRMRoute(originLat, originLon, destLat, destLon, osrmProfile)
                if (osrmRoute != null) {
                    _activeRoute.value = osrmRoute
                    return@launch
                }

                // Last resort: straight-line estimate
                Log.w(TAG, "OSRM unavailable, using straight-line fallback")
                // distanceBetween writes the distance in metres into results[0].
                val results = FloatArray(1)
                Location.distanceBetween(originLat, originLon, destLat, destLon, results)
                val distMeters = results[0].toDouble()
                val estimatedSpeed = when (_routeMode.value) {
                    // Speeds are in metres per second, so duration is in seconds. For example,
                    // 1000 m while driving gives 1000 / 13.9 ≈ 72 s.
                    RouteMode.DRIVING -> 13.9  // ~50 km/h
                    RouteMode.WALKING -> 1.4   // ~5 km/h
                    RouteMode.CYCLING -> 4.2   // ~15 km/h
                }
                // The fallback route is a single segment with three maneuvers (start, continue,
                // arrive), which is enough for navigation to step through.
                _activeRoute.value = MapRoute(
                    points = listOf(
                        RoutePoint(originLat, originLon),
                        RoutePoint(destLat, destLon)
                    ),
                    distance = distMeters,
                    duration = distMeters / estimatedSpeed,
                    mode = _routeMode.value,
                    maneuvers = listOf(
                        RouteManeuver(context.getString(R.string.nav_start), 0.0, "depart", originLat, originLon),
                        RouteManeuver(context.getString(R.string.nav_continue_to_dest), distMeters, "continue", destLat, destLon),
                        RouteManeuver(context.getString(R.string.nav_arrived), 0.0, "arrive", destLat, destLon)
                    )
                )
            } catch (e: Exception) {
                Log.e(TAG, "Route calculation failed: ${e.message}")
            }
        }
    }

    /**
     * Runs synchronously and returns null when the response code is not "Ok" or on any parsing or
     * network error, which lets the caller fall back to the straight-line route.
     */
    private fun fetchOSRMRoute(
        originLat: Double, originLon: Double,
        destLat: Double, destLon: Double,
        profile: String
    ): MapRoute? {
        return try {
            // OSRM expects each coordinate as longitude,latitude, so the order is swapped when the
            // URL is built.
            val url = URL(MapServers.url(
                "https://router.project-osrm.org/route/v1/$profile/" +
                "$originLon,$originLat;$destLon,$destLat" +
                "?overview=full&geometries=geojson&steps=true"
            ))
            val response = url.readText()
            val json = JSONObject(response)

            // Only a "code" of "Ok" is accepted; any other value means there is no usable route.
            if (json.getString("code") != "Ok") return null

            // Only the first route in the response is used.
            val route = json.getJSONArray("routes").getJSONObject(0)
            val distance = route.getDouble("distance")
            val duration = route.getDouble("duration")
            val geometry = route.getJSONObject("geometry")
            val coordinates = geometry.getJSONArray("coordinates")

            val points = mutableListOf<RoutePoint>()
            for (i in 0 until coordinates.length()) {
                val coord = coordinates.getJSONArray(i)
                // GeoJSON coordinates are [lon, lat], so index 1 becomes the latitude.
                points.add(RoutePoint(coord.getDouble(1), coord.getDouble(0)))
            }

            val legs = route.getJSONArray("legs")
            val maneuvers = mutableListOf<RouteManeuver>()
            for (legIdx in 0 until legs.length()) {
                val steps = legs.getJSONObject(legIdx).getJSONArray("steps")
                for (stepIdx in 0 until steps.length()) {
                    val step = steps.getJSONObject(stepIdx)
                    val maneuver = step.getJSONObject("maneuver")
                    // The maneuver type combines the OSRM type and modifier, for example "turn"
                    // plus "left" gives "turn-left"; a plain "depart" stays as it is. The location
                    // array is also in [lon, lat] order.
                    maneuvers.add(
                        RouteManeuver(
                            instruction = buildStepInstruction(step, maneuver),
                            distance = step.getDouble("distance"),
                            type = maneuver.getString("type") +
                                    if (maneuver.has("modifier")) "-${maneuver.getString("modifier")}" else "",
                            lat = maneuver.getJSONArray("location").getDouble(1),
                            lon = maneuver.getJSONArray("location").getDouble(0)
                        )
                    )
                }
            }

            MapRoute(
                points = points,
                distance = distance,
                duration = duration,
                mode = _routeMode.value,
                maneuvers = maneuvers
            )
        } catch (e: Exception) {
            Log.w(TAG, "OSRM fetch failed: ${e.message}")
            null
        }
    }

    /**
     * Builds a human-readable instruction for an OSRM step.
     * Handles: street names, exits, modifiers, and fallback "<type> on <name>" format.
     */
    private fun buildStepInstruction(step: JSONObject, maneuver: JSONObject): String {
        // An absent modifier becomes an empty string and is passed as it is into the turn, merge
        // and fork strings.
        val type = maneuver.getString("type")
        val modifier = if (maneuver.has("modifier")) maneuver.getString("modifier") else ""
        // A missing or blank name field becomes "", which makes every branch below use its
        // street-less string.
        val street: String = if (step.has("name") && step.getString("name").let { it.isNotBlank() }) {
            val raw = step.getString("name")
            raw
        } else ""

        // "end of road" reuses the turn strings and "new name" reuses the continue strings. An
        // unknown type such as "notification" on "Elm St" gives "notification on Elm St", and
        // without a street it gives "Notification".
        return when (type) {
            "depart" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_head_on, street) else context.getString(R.string.nav_start)
            }
            "arrive" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_arrived_at, street) else context.getString(R.string.nav_arrived)
            }
            "roundabout" -> {
                // When the exit number is missing it is set to 0, but it is only shown when
                // hasExit is true.
                val hasExit = maneuver.has("exit")
                val exit = if (hasExit) maneuver.getInt("exit") else 0
                if (hasExit && street.isNotBlank()) context.getString(R.string.nav_roundabout_exit_then, exit, street)
                else if (hasExit) context.getString(R.string.nav_roundabout_exit, exit)
                else if (street.isNotBlank()) context.getString(R.string.nav_roundabout_then, street)
                else context.getString(R.string.nav_roundabout)
            }
            "rotary" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_rotary_exit, street) else context.getString(R.string.nav_rotary)
            }
            "continue" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_continue_on, street)
                else context.getString(R.string.nav_continue_straight)
            }
            "turn" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_turn_onto, modifier, street)
                else context.getString(R.string.nav_turn, modifier)
            }
            "merge" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_merge_onto, modifier, street)
                else context.getString(R.string.nav_merge, modifier)
            }
            "fork" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_fork_onto, modifier, street)
                else context.getString(R.string.nav_fork, modifier)
            }
            "end of road" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_turn_onto, modifier, street)
                else context.getString(R.string.nav_turn, modifier)
            }
            "new name" -> {
                if (street.isNotBlank()) context.getString(R.string.nav_continue_on, street)
                else context.getString(R.string.nav_continue_straight)
            }
            else -> {
                // Fallback: "<type> on <street>", or the capitalized type
                if (street.isNotBlank()) "$type on $street"
                else if (type.isEmpty()) type
                else type.replaceFirstChar { it.uppercase() }
            }
        }
    }

    /**
     * Has no effect without an active route, and each start begins again at the first maneuver.
     */
    fun startNavigation() {
        if (_activeRoute.value != null) {
            _isNavigating.value = true
            _currentManeuverIndex.value = 0
        }
    }

    /**
     * Also drops the route, so starting again needs a new calculateRoute call.
     */
    fun stopNavigation() {
        _isNavigating.value = false
        _activeRoute.value = null
        _currentManeuverIndex.value = 0
    }

    fun nextManeuver() {
        val route = _activeRoute.value ?: return
        // Advances at most to the last maneuver. With three maneuvers the index stops at 2, and
        // with none the check 0 < -1 fails so the index stays at 0.
        if (_currentManeuverIndex.value < route.maneuvers.size - 1) {
            _currentManeuverIndex.value++
        }
    }

    // ── Region Management ────────────────────────────────────────

    fun downloadRegion(region: MapRegion) {
        offlineMapManager.downloadRegion(region)
    }

    fun deleteRegion(regionId: String) {
        offlineMapManager.deleteRegion(regionId)
    }

    fun getRegionState(regionId: String): RegionDownloadState {
        return offlineMapManager.getRegionState(regionId)
    }

    /**
     * Launched in viewModelScope, so the refresh stops if the ViewModel is cleared.
     */
    fun refreshManifest() {
        viewModelScope.launch {
            offlineMapManager.refreshManifest()
        }
    }

    // ── Routing Downloads ──────────────────────────────────────

    fun downloadRouting(regionId: String) {
        offlineRoutingManager.downloadRouting(regionId)
    }

    fun deleteRouting(regionId: String) {
        offlineRoutingManager.deleteRouting(regionId)
    }

    fun getRoutingState(regionId: String): RoutingDownloadState {
        return offlineRoutingManager.getRoutingState(regionId)
    }

    /**
     * Returns true when the routing manager has file information for the region; it does not check
     * the download state.
     */
    fun hasRoutingAvailable(regionId: String): Boolean {
        return offlineRoutingManager.getRoutingFileInfo(regionId) != null
    }

    fun getRoutingFileInfo(regionId: String): RoutingFileEntry? {
        return offlineRoutingManager.getRoutingFileInfo(regionId)
    }

    // ── Street Index Downloads ──────────────────────────────────

    fun downloadStreetIndex(regionId: String) {
        offlineStreetDatabase.downloadIndex(regionId)
    }

    fun deleteStreetIndex(regionId: String) {
        offlineStreetDatabase.deleteIndex(regionId)
    }

    fun getStreetState(regionId: String): StreetDownloadState {
        return offlineStreetDatabase.getStreetState(regionId)
    }

    fun hasStreetIndex(regionId: String): Boolean {
        return offlineStreetDatabase.isAvailable(regionId)
    }

    fun getStreetIndexSizeFormatted(regionId: String): String? {
        return offlineStreetDatabase.getIndexSizeFormatted(regionId)
    }

    /**
     * Delegates directly to LocationSharingManager for the given session id and returns null when
     * it has no coordinate.
     */
    fun getLatestLiveCoordinate(sessionId: String): Pair<Double, Double>? {
        return LocationSharingManager.getTrackedLiveCoordinate(sessionId)
    }

    // ── Shared Contact Location ──────────────────────────────────

    private val _sharedContactName = MutableStateFlow<String?>(null)
    val sharedContactName: StateFlow<String?> = _sharedContactName.asStateFlow()

    private val _sharedContactPicture = MutableStateFlow<ByteArray?>(null)
    val sharedContactPicture: StateFlow<ByteArray?> = _sharedContactPicture.asStateFlow()

    private val _sharedLocationIsLive = MutableStateFlow(false)
    val sharedLocationIsLive: StateFlow<Boolean> = _sharedLocationIsLive.asStateFlow()

    private val _sharedLocationSessionId = MutableStateFlow<String?>(null)
    val sharedLocationSessionId: StateFlow<String?> = _sharedLocationSessionId.asStateFlow()

    /**
     * All four values are replaced together, so a null name or picture overwrites the previous
     * contact's value.
     */
    fun setSharedContactLocation(contactName: String?, profilePicture: ByteArray?, isLive: Boolean, sessionId: String?) {
        _sharedContactName.value = contactName
        _sharedContactPicture.value = profilePicture
        _sharedLocationIsLive.value = isLive
        _sharedLocationSessionId.value = sessionId
    }

    fun clearSharedContactLocation() {
        _sharedContactName.value = null
        _sharedContactPicture.value = null
        _sharedLocationIsLive.value = false
        _sharedLocationSessionId.value = null
    }
}
