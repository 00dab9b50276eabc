package com.jalvodor.messenger.network.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Manager for location sharing.
 * Handles getting location and live location updates.
 */
@Singleton
class LocationSharingManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "LocationSharingManager"
        /**
         * Marker built from two surrogate pairs; matching on it depends on this exact sequence, so
         * changing it affects how location messages are recognized.
         */
        const val MESSAGE_PREFIX = "\uD83D\uDCCDLOCATION\uD83D\uDCCD"
        
        // Static storage for tracking live location sessions (persists across instances)
        private val receivedLiveLocationsStatic = mutableMapOf<String, Pair<Double, Double>>()
        
        /**
         * A repeated session id overwrites the previous coordinate, so only the latest position
         * per session is kept.
         */
        fun trackReceivedLiveLocation(sessionId: String, lat: Double, lon: Double) {
            receivedLiveLocationsStatic[sessionId] = Pair(lat, lon)
        }
        
        fun getTrackedLiveCoordinate(sessionId: String): Pair<Double, Double>? {
            return receivedLiveLocationsStatic[sessionId]
        }
        
        fun clearTrackedLiveLocation(sessionId: String) {
            receivedLiveLocationsStatic.remove(sessionId)
        }
    }

    private val fusedLocationClient: FusedLocationProviderClient = 
        LocationServices.getFusedLocationProviderClient(context)
    
    /**
     * Unknown keys are ignored and defaults are written, so payloads with extra fields still
     * decode.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // State flows for UI observation
    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

    private val _isLiveSharing = MutableStateFlow(false)
    val isLiveSharing: StateFlow<Boolean> = _isLiveSharing.asStateFlow()

    private val _liveShareEndTime = MutableStateFlow<Long?>(null)
    val liveShareEndTime: StateFlow<Long?> = _liveShareEndTime.asStateFlow()

    // Track live sharing - conversation and session are tied together
    private val _liveShareSessionId = MutableStateFlow<String?>(null)
    val liveShareSessionId: StateFlow<String?> = _liveShareSessionId.asStateFlow()
    
    // Current conversation for live sharing (set when live sharing starts)
    private val _liveShareConversationId = MutableStateFlow<String?>(null)
    val liveShareConversationId: StateFlow<String?> = _liveShareConversationId.asStateFlow()

    /**
     * At most one timer and one location callback are held; starting a new session stops the
     * previous one so neither leaks.
     */
    private var liveShareTimer: Timer? = null
    private var locationCallback: LocationCallback? = null
    private var onLocationUpdateCallback: ((LocationMessage) -> Unit)? = null

    /**
     * Check if location permissions are granted.
     */
    fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Check if background location permission is granted (for Android 10+).
     */
    fun hasBackgroundLocationPermission(): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        } else true
    }

    /**
     * Get the current device location once.
     * Falls back to last known location if current location is unavailable (e.g., GPS off).
     */
    fun getCurrentLocation(callback: (Result<Location>) -> Unit) {
        // Without fine location permission the failure goes to the callback and no location
        // request is made.
        if (!hasLocationPermission()) {
            callback(Result.failure(SecurityException("Location permission not granted")))
            return
        }

        fusedLocationClient.getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            null
        ).addOnSuccessListener { location ->
            if (location != null) {
                _currentLocation.value = location
                callback(Result.success(location))
            } else {
                // Try to get last known location
                getLastKnownLocation(callback)
            }
        }.addOnFailureListener { e ->
            Log.w(TAG, "getCurrentLocation failed: ${e.message}, trying last known")
            // A failed current-location request falls through to the last known location rather
            // than failing outright.
            getLastKnownLocation(callback)
        }
    }
    
    /**
     * Get the last known location as fallback.
     */
    private fun getLastKnownLocation(callback: (Result<Location>) -> Unit) {
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                _currentLocation.value = location
                callback(Result.success(location))
            } else {
                // The callback is invoked exactly once on every path: cached location, single
                // fresh update, or failure.
                Log.w(TAG, "No last known location, requesting single update")
                // With location services off no fresh fix can arrive, so the failure is reported now.
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? android.location.LocationManager
                if (locationManager != null && !androidx.core.location.LocationManagerCompat.isLocationEnabled(locationManager)) {
                    callback(Result.failure(Exception("Location services are disabled")))
                    return@addOnSuccessListener
                }
                // Last resort: request a single location update
                val locationRequest = com.google.android.gms.location.LocationRequest.Builder(
                    com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 1000L
                ).setMaxUpdates(1).setWaitForAccurateLocation(false).build()
                
                val singleUpdateCallback = object : com.google.android.gms.location.LocationCallback() {
                    override fun onLocationResult(result: com.google.android.gms.location.LocationResult) {
                        // Unregistered on the first result so this one-shot request does not keep
                        // delivering updates.
                        fusedLocationClient.removeLocationUpdates(this)
                        val loc = result.lastLocation
                        if (loc != null) {
                            _currentLocation.value = loc
                            callback(Result.success(loc))
                        } else {
                            callback(Result.failure(Exception("Unable to get location")))
                        }
                    }
                }
                fusedLocationClient.requestLocationUpdates(
                    locationRequest, singleUpdateCallback, android.os.Looper.getMainLooper()
                )
            }
        }.addOnFailureListener { e ->
            callback(Result.failure(e))
        }
    }

    /**
     * Start live location sharing for the specified duration.
     * Location updates will be sent at regular intervals.
     * 
     * @param durationMinutes How long to share location
     * @param conversationId The conversation to embed (tied to this session)
     * @param sessionId Session ID to use; a new UUID is generated if omitted
     * @param onUpdate Callback for each location update with sessionId for conversation tracking
     */
    fun startLiveSharing(
        durationMinutes: Int, 
        conversationId: String,
        sessionId: String = UUID.randomUUID().toString(),
        onUpdate: (LocationMessage) -> Unit
    ) {
        // Returns silently with only a log line; callers learn of the refusal only from
        // isLiveSharing staying false.
        if (!hasLocationPermission()) {
            Log.e(TAG, "Location permission not granted")
            return
        }

        // Stopping first cancels the old timer and location callback, so an earlier session cannot
        // end the new one or keep sending updates.
        if (_isLiveSharing.value) {
            stopLiveSharing()
        }

        Log.d(TAG, "Starting live location sharing for $durationMinutes minutes")
        
        _isLiveSharing.value = true
        // Multiplication is widened to Long by the 1000L factor; 15 minutes gives now + 900000 ms.
        _liveShareEndTime.value = System.currentTimeMillis() + durationMinutes * 60 * 1000L
        _liveShareSessionId.value = sessionId
        _liveShareConversationId.value = conversationId
        // Updates go through this field, so clearing it in stopLiveSharing silences any result
        // still in flight.
        onLocationUpdateCallback = onUpdate

        // Create a location request for live updates
        val locationRequest = com.google.android.gms.location.LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            10000L // 10 seconds
        ).apply {
            // Requests every 10 s, accepting results no closer than 5 s apart and only after 10 m
            // of movement, so a stationary device may send few updates.
            setMinUpdateIntervalMillis(5000L) // At least 5 seconds between updates
            setMinUpdateDistanceMeters(10f) // Or when moved 10 meters
        }.build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    // Same sessionId for all updates of this session
                    _currentLocation.value = location
                    // Remaining time is read at delivery, so each update carries a countdown that
                    // reaches 0 near the end.
                    val locationMessage = LocationMessage.liveUpdate(
                        location, 
                        getRemainingTimeSeconds(),
                        sessionId
                    )
                    onLocationUpdateCallback?.invoke(locationMessage)
                }
            }
        }

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback!!,
            Looper.getMainLooper()
        )

        // Start a timer to stop sharing after the duration
        liveShareTimer = Timer().apply {
            // Timer runs on its own thread, so stopLiveSharing can be called off the main thread.
            schedule(object : TimerTask() {
                override fun run() {
                    stopLiveSharing()
                }
            }, durationMinutes * 60 * 1000L)
        }

        Log.d(TAG, "Live sharing started - session: ${sessionId.take(8)}...")
    }

    /**
     * Start live location sharing for a custom duration in SECONDS.
     * 
     * @param durationSeconds Exact duration in seconds
     * @param conversationId The conversation to embed (tied to this session)
     * @param sessionId Session ID to use; a new UUID is generated if omitted
     * @param onUpdate Callback for each location update
     */
    fun startLiveSharingWithCustomDuration(
        durationSeconds: Long, 
        conversationId: String,
        sessionId: String = UUID.randomUUID().toString(),
        onUpdate: (LocationMessage) -> Unit
    ) {
        if (!hasLocationPermission()) {
            Log.e(TAG, "Location permission not granted")
            return
        }

        if (_isLiveSharing.value) {
            stopLiveSharing()
        }

        Log.d(TAG, "Starting live location sharing for ${durationSeconds/60} minutes (${durationSeconds} seconds)")
        
        _isLiveSharing.value = true
        // Seconds variant: 90 seconds gives now + 90000 ms, allowing durations that are not whole
        // minutes.
        _liveShareEndTime.value = System.currentTimeMillis() + durationSeconds * 1000L
        _liveShareSessionId.value = sessionId
        _liveShareConversationId.value = conversationId
        onLocationUpdateCallback = onUpdate

        val locationRequest = com.google.android.gms.location.LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            10000L // 10 seconds
        ).apply {
            setMinUpdateIntervalMillis(5000L)
            setMinUpdateDistanceMeters(10f)
        }.build()

        locationCallback = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                result.lastLocation?.let { location ->
                    // Same sessionId for all updates of this session
                    _currentLocation.value = location
                    // Uses the custom-duration message builder so receivers can tell these updates
                    // apart from preset-duration ones.
                    val locationMessage = LocationMessage.liveUpdateWithCustomDuration(
                        location, 
                        getRemainingTimeSeconds(),
                        sessionId
                    )
                    onLocationUpdateCallback?.invoke(locationMessage)
                }
            }
        }

        fusedLocationClient.requestLocationUpdates(
            locationRequest,
            locationCallback!!,
            Looper.getMainLooper()
        )

        // Start a timer to stop sharing after the duration (in seconds)
        liveShareTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    stopLiveSharing()
                }
            }, durationSeconds * 1000L)
        }

        Log.d(TAG, "Live sharing started - session: ${sessionId.take(8)}...")
    }

    /**
     * Stop live location sharing.
     * Clears all listeners, timers, and state.
     */
    fun stopLiveSharing() {
        val currentSessionId = _liveShareSessionId.value
        Log.d(TAG, "Stopping live location sharing (session: ${currentSessionId?.take(8)}...)")
        
        // Clear state first
        _isLiveSharing.value = false
        _liveShareEndTime.value = null
        _liveShareConversationId.value = null  // Clear conversation association
        
        // Remove location updates
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        locationCallback = null
        
        // Cancel timer
        liveShareTimer?.cancel()
        liveShareTimer = null
        
        // Clear session state
        _liveShareSessionId.value = null
        
        // Clear callback to prevent further invocations
        onLocationUpdateCallback = null
        
        Log.d(TAG, "Live location sharing STOPPED")
    }

    /**
     * Extend live sharing by additional minutes.
     */
    fun extendLiveSharing(additionalMinutes: Int) {
        if (!_isLiveSharing.value) {
            Log.w(TAG, "Cannot extend - not currently sharing")
            return
        }

        // Without an end time there is nothing to extend, so the call returns unchanged.
        val currentEndTime = _liveShareEndTime.value ?: return
        // 30 extra minutes adds 1800000 ms to the existing end time, not to the current time.
        val newEndTime = currentEndTime + additionalMinutes * 60 * 1000L
        _liveShareEndTime.value = newEndTime

        // Restart timer with new end time
        liveShareTimer?.cancel()
        liveShareTimer = Timer().apply {
            schedule(object : TimerTask() {
                override fun run() {
                    stopLiveSharing()
                }
            }, newEndTime - System.currentTimeMillis())
        }

        Log.d(TAG, "Live sharing extended by $additionalMinutes minutes")
    }

    /**
     * Get remaining time in seconds for live sharing.
     */
    fun getRemainingTimeSeconds(): Long {
        val endTime = _liveShareEndTime.value ?: return 0
        // Integer division truncates, so 1999 ms left reports 1 second; past the end time it
        // clamps to 0.
        val remaining = (endTime - System.currentTimeMillis()) / 1000
        return if (remaining > 0) remaining else 0
    }

    /**
     * Reverse geocode a location to get address string.
     * Uses async API if available (API 33+).
     */
    fun getAddress(location: Location, callback: (String?) -> Unit) {
        try {
            val geocoder = Geocoder(context, Locale.getDefault())
            
            // The listener-based geocoder call is used on API 33 and later; older versions use the
            // blocking call, which runs on the caller's thread.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Use async API for Android 13+
                geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1,
                    object : Geocoder.GeocodeListener {
                        override fun onGeocode(addresses: MutableList<android.location.Address>) {
                            val address = addresses.firstOrNull()
                            // Missing parts are skipped, so an address with only a country yields just the
                            // country name.
                            val addressString = listOfNotNull(
                                address?.thoroughfare,
                                address?.locality,
                                address?.countryName
                            ).joinToString(", ")
                            // An empty join means no usable address parts, reported as null rather than an
                            // empty string.
                            callback(if (addressString.isNotEmpty()) addressString else null)
                        }

                        override fun onError(errorMessage: String?) {
                            Log.e(TAG, "Geocoding failed: $errorMessage")
                            callback(null)
                        }
                    }
                )
            } else {
                @Suppress("DEPRECATION")
                val addresses = geocoder.getFromLocation(
                    location.latitude,
                    location.longitude,
                    1
                )
                val address = addresses?.firstOrNull()
                val addressString = listOfNotNull(
                    address?.thoroughfare,
                    address?.locality,
                    address?.countryName
                ).joinToString(", ")
                callback(if (addressString.isNotEmpty()) addressString else null)
            }
        } catch (e: Exception) {
            // Any geocoder error, such as no network or service unavailable, is reported to the
            // callback as null.
            Log.e(TAG, "Geocoding failed: ${e.message}")
            callback(null)
        }
    }
}
