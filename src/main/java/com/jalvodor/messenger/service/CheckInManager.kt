/*
 * Runs one outgoing check-in session at a time as a process-wide singleton. Starting a session
 * saves it as JSON in shared preferences, subscribes to fused location fixes and starts a
 * once-a-minute deadline loop. Each fix goes through checkProgress, which ends the session on
 * arrival within 100 m or sends the contact a position update at most every five minutes. The
 * deadline loop first raises a warning once the session's effective deadline passes, then sends an
 * emergency message with device and battery data 15 minutes later. All outgoing messages go
 * through the onMessageSend callback, state is published through StateFlows, and incoming check-in
 * messages from a contact are only parsed and logged.
 */
package com.jalvodor.messenger.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.jalvodor.messenger.data.model.CheckInMessage
import com.jalvodor.messenger.data.model.CheckInMessageType
import com.jalvodor.messenger.data.model.CheckInSession
import com.jalvodor.messenger.data.model.CheckInStatus
import com.jalvodor.messenger.data.model.EmergencyData
import com.jalvodor.messenger.data.model.TransportMode
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * CheckInManager - Core manager for tracking user check-in sessions
 *
 * Monitors user's location and relationship to their destination.
 * If they don't reach the destination by the expected time,
 * sends emergency data to their threads contact.
 */
class CheckInManager private constructor(private val context: Context) {

    /**
     * Timing constants are in milliseconds and distances in meters.
     */
    companion object {
        private const val TAG = "CheckInManager"
        /**
         * Interval passed to the location request; the 50 m minimum displacement set there can
         * make fixes arrive less often than this.
         */
        private const val LOCATION_UPDATE_INTERVAL_MS = 30_000L // 30 seconds
        private const val WARNING_TIME_AFTER_ETA_MS = 15 * 60 * 1000L // 15 minutes
        /**
         * 15 × 60 × 1000 = 900,000 ms. checkDeadline compares with a strict greater-than and polls
         * once a minute, so the emergency fires on the first tick more than 900,000 ms after
         * warningShownAt.
         */
        private const val EMERGENCY_TIME_AFTER_WARNING_MS = 15 * 60 * 1000L // 15 minutes
        /**
         * checkProgress treats a distance of 100 m or less as arrival, so 99.6 m ends the session
         * and 100.4 m does not.
         */
        private const val ARRIVAL_RADIUS_METERS = 100.0 // Consider arrived if within 100m

        // Singleton
        @Volatile
        private var instance: CheckInManager? = null

        /**
         * Double-checked locking with the volatile field creates at most one instance. The
         * application context is kept instead of the caller's context, so the singleton does not
         * hold an Activity alive.
         */
        fun getInstance(context: Context): CheckInManager {
            return instance ?: synchronized(this) {
                instance ?: CheckInManager(context.applicationContext).also { instance = it }
            }
        }
    }

    // State flows
    private val _activeSession = MutableStateFlow<CheckInSession?>(null)
    /**
     * Non-null while a session is running. It stays set after an emergency, because only
     * stopCheckIn clears it.
     */
    val activeSession: StateFlow<CheckInSession?> = _activeSession.asStateFlow()

    /**
     * Set true by startCheckIn or a resumed session, and false only in stopCheckIn.
     */
    private val _isMonitoring = MutableStateFlow(false)
    val isMonitoring: StateFlow<Boolean> = _isMonitoring.asStateFlow()

    private val _currentLocation = MutableStateFlow<Location?>(null)
    val currentLocation: StateFlow<Location?> = _currentLocation.asStateFlow()

    /**
     * Last distance from checkProgress in meters; null until the first fix after creation.
     */
    private val _distanceToDestination = MutableStateFlow<Float?>(null)
    val distanceToDestination: StateFlow<Float?> = _distanceToDestination.asStateFlow()

    /**
     * Raised by checkDeadline at the first missed deadline, lowered by extendTime and confirmSafe.
     */
    private val _showWarningAlert = MutableStateFlow(false)
    val showWarningAlert: StateFlow<Boolean> = _showWarningAlert.asStateFlow()

    // Location client
    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    // Coroutine scope for async operations
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Monitoring jobs
    private var monitoringJob: Job? = null
    /**
     * Handle of the one-minute deadline loop, kept so the loop can be cancelled or replaced.
     */
    private var deadlineJob: Job? = null

    // Callback for sending messages; the message repository sets it too, for a session resumed
    // after a restart
    internal var onMessageSend: ((CheckInMessage) -> Unit)? = null

    // Location callback
    private val locationCallback = object : LocationCallback() {
        // Fixes are delivered on the main looper. A result with no last location is ignored.
        override fun onLocationResult(result: LocationResult) {
            result.lastLocation?.let { location ->
                _currentLocation.value = location
                checkProgress(location)
            }
        }
    }

    /**
     * Restoring here means the first getInstance call may restart monitoring. The onMessageSend
     * callback is not restored here: the message repository sets it as it starts.
     */
    init {
        // Load persisted session on init
        loadPersistedSession()
    }

    // MARK: - Public API

    /**
     * Start a new check-in session
     */
    @SuppressLint("MissingPermission")
    suspend fun startCheckIn(
        contactPublicKey: String,
        destinationLatitude: Double,
        destinationLongitude: Double,
        destinationAddress: String,
        transportMode: TransportMode,
        estimatedArrivalTimeMs: Long,
        extraTimeMinutes: Int = 0,
        onMessageSend: (CheckInMessage) -> Unit
    ) {
        // Fields not passed here, such as id and status, take whatever CheckInSession supplies.
        val session = CheckInSession(
            contactPublicKey = contactPublicKey,
            destinationLatitude = destinationLatitude,
            destinationLongitude = destinationLongitude,
            destinationAddress = destinationAddress,
            transportMode = transportMode,
            estimatedArrivalTime = estimatedArrivalTimeMs,
            extraTimeMinutes = extraTimeMinutes
        )

        // The session and callback are set before monitoring begins, so checkProgress and
        // checkDeadline find both when they first run.
        _activeSession.value = session
        this.onMessageSend = onMessageSend
        _isMonitoring.value = true

        // Persist session
        persistSession(session)

        // Start location monitoring
        startLocationMonitoring()

        // Start deadline monitoring
        startDeadlineMonitoring()

        // Send start message to contact
        val senderName = getSenderName()
        // The started message goes out last, after the session is saved and both monitors are
        // running. Its sender name may be null if no display name is stored.
        val message = CheckInMessage.started(
            session = session,
            senderName = senderName
        )
        onMessageSend(message)

        Log.d(TAG, "\ud83d\udee1\ufe0f CheckIn: Started session ${session.id}")
        Log.d(TAG, "   Destination: $destinationAddress")
        Log.d(TAG, "   ETA: ${session.formattedRemainingTime}")
        Log.d(TAG, "   Mode: ${transportMode.localizedName}")
    }

    /**
     * Stop the check-in session (user arrived or cancelled)
     */
    fun stopCheckIn(reason: CheckInStatus = CheckInStatus.cancelled) {
        // Without a session this returns at once, so repeated calls send nothing.
        val session = _activeSession.value ?: return

        // Stop monitoring
        stopLocationMonitoring()
        // Monitoring stops before any message is sent, so no fix or tick can act on the session
        // while it is being torn down.
        stopDeadlineMonitoring()

        // Send appropriate message
        when (reason) {
            // Only the arrived message carries the sender name; cancelled sends just the session
            // id. Any other status sends nothing but still clears the state below.
            CheckInStatus.arrived -> {
                val senderName = getSenderName()
                val message = CheckInMessage.arrived(
                    sessionId = session.id,
                    destinationAddress = session.destinationAddress,
                    senderName = senderName
                )
                onMessageSend?.invoke(message)
                Log.d(TAG, "\u2705 CheckIn: Arrived safely at ${session.destinationAddress}")
            }
            CheckInStatus.cancelled -> {
                val message = CheckInMessage.cancelled(session.id)
                onMessageSend?.invoke(message)
                Log.d(TAG, "\ud83d\udeab CheckIn: Cancelled by user")
            }
            else -> {}
        }

        // Clear state
        _activeSession.value = null
        // Removing the stored copy keeps the next process start from resuming this session.
        _isMonitoring.value = false
        clearPersistedSession()
    }

    /**
     * Extend the deadline
     */
    fun extendTime(minutes: Int) {
        // No-op without a session.
        val session = _activeSession.value ?: return

        // The session is changed in place; the same object is written back to the flow and saved
        // again.
        session.extend(minutes)
        _activeSession.value = session
        persistSession(session)

        // Send extend message
        val message = CheckInMessage.extended(
            sessionId = session.id,
            newETA = session.effectiveDeadline
        )
        // The contact gets the effective deadline as it stands after the extension.
        onMessageSend?.invoke(message)

        // Cancel warning alert if showing
        _showWarningAlert.value = false

        Log.d(TAG, "\u23f0 CheckIn: Extended by $minutes minutes. New deadline: ${session.formattedRemainingTime}")
    }

    /**
     * Confirm user is safe (respond to warning)
     */
    fun confirmSafe() {
        // Adds a fixed 15 minutes through extendTime, which also lowers the alert and notifies the
        // contact. Without a session only the flag changes.
        _showWarningAlert.value = false

        // Recalculate: give them 15 more minutes
        extendTime(15)

        Log.d(TAG, "\ud83d\udc4d CheckIn: User confirmed safe, extended time")
    }

    /**
     * Check if there's an active session
     */
    val hasActiveSession: Boolean
        get() = _activeSession.value?.status == CheckInStatus.active

    // MARK: - Location Monitoring

    @SuppressLint("MissingPermission")
    private fun startLocationMonitoring() {
        // High-accuracy fixes every 30 s, delivered only once the device has moved at least 50 m
        // since the last fix.
        val locationRequest = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_UPDATE_INTERVAL_MS
        ).apply {
            setMinUpdateDistanceMeters(50f) // Update every 50 meters
        }.build()

        try {
            // Callbacks run on the main looper, the same thread as the Dispatchers.Main scope, so
            // checkProgress and checkDeadline never run at the same time. If permission is
            // missing, only the deadline loop keeps running, and arrival is never detected from
            // location.
            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback,
                context.mainLooper
            )
            Log.d(TAG, "\ud83d\udccd CheckIn: Started location monitoring")
        } catch (e: SecurityException) {
            Log.e(TAG, "\u274c CheckIn: Location permission denied: ${e.message}")
        }
    }

    private fun stopLocationMonitoring() {
        // Removal uses the same callback instance that was registered.
        fusedLocationClient.removeLocationUpdates(locationCallback)
        Log.d(TAG, "\ud83d\udccd CheckIn: Stopped location monitoring")
    }

    // MARK: - Deadline Monitoring

    private fun startDeadlineMonitoring() {
        // Cancelling first means a restart or a resume never leaves two loops ticking.
        deadlineJob?.cancel()
        deadlineJob = scope.launch {
            while (isActive) {
                // The first check comes one minute after start, not immediately.
                delay(60_000) // Check every minute
                checkDeadline()
            }
        }
        Log.d(TAG, "\u23f1\ufe0f CheckIn: Started deadline monitoring")
    }

    private fun stopDeadlineMonitoring() {
        // The handle is nulled so a later cancel has nothing stale to act on.
        deadlineJob?.cancel()
        deadlineJob = null
        Log.d(TAG, "\u23f1\ufe0f CheckIn: Stopped deadline monitoring")
    }

    // MARK: - Progress Checking

    private fun checkProgress(currentLocation: Location) {
        // Fixes that arrive after the session is cleared are ignored.
        val session = _activeSession.value ?: return

        // A bare Location serves only to hold the destination coordinates for distanceTo.
        val destinationLocation = Location("").apply {
            latitude = session.destinationLatitude
            longitude = session.destinationLongitude
        }

        // distanceTo returns the distance in meters. It is published even when the fix counts as
        // arrival.
        val distance = currentLocation.distanceTo(destinationLocation)
        _distanceToDestination.value = distance

        // Check if user has arrived
        if (distance <= ARRIVAL_RADIUS_METERS) {
            // The arrival path ends the session, so the return skips the periodic update.
            handleArrival()
            return
        }

        // Send periodic updates to contact (every 5 minutes)
        val timeSinceLastUpdate = System.currentTimeMillis() - session.lastUpdateTime
        // 5 × 60 × 1000 = 300,000 ms. Updates go out only when a fix arrives: with the last update
        // at T, a fix at T+290 s sends nothing and a fix at T+320 s sends one and resets
        // lastUpdateTime.
        if (timeSinceLastUpdate >= 5 * 60 * 1000) {
            val message = CheckInMessage.update(
                sessionId = session.id,
                latitude = currentLocation.latitude,
                longitude = currentLocation.longitude
            )
            onMessageSend?.invoke(message)
            session.lastUpdateTime = System.currentTimeMillis()
            _activeSession.value = session
            persistSession(session)
        }
    }

    /**
     * Runs once a minute from the deadline loop.
     */
    private fun checkDeadline() {
        val session = _activeSession.value ?: return
        val now = System.currentTimeMillis()
        val effectiveDeadline = session.effectiveDeadline

        // Strictly past the deadline; a tick at exactly the deadline does nothing.
        if (now > effectiveDeadline) {
            // Past deadline
            if (session.warningShownAt == null) {
                // Show warning to user first
                session.markWarningShown()
                _activeSession.value = session
                persistSession(session)

                // The flag stays raised until extendTime or confirmSafe lowers it.
                _showWarningAlert.value = true

                // Send local notification
                sendLocalWarningNotification()

                // Send warning update to contact
                val message = CheckInMessage.warning(session.id)
                // The contact is told about the warning at the same time the user is.
                onMessageSend?.invoke(message)

                Log.w(TAG, "\u26a0\ufe0f CheckIn: Warning - past ETA, waiting for response")
            } else {
                // Already warned, check if we should trigger emergency
                val timeSinceWarning = now - (session.warningShownAt ?: now)
                // If warningShownAt is T, a tick at T+900,000 ms does nothing and the next tick,
                // about a minute later, triggers the emergency.
                if (timeSinceWarning > EMERGENCY_TIME_AFTER_WARNING_MS) {
                    triggerEmergency()
                }
            }
        }
    }

    /**
     * Sends the arrived message and clears all state through stopCheckIn, then raises the local
     * arrival notice.
     */
    private fun handleArrival() {
        val session = _activeSession.value ?: return

        Log.d(TAG, "\ud83c\udf89 CheckIn: Detected arrival at destination!")

        stopCheckIn(CheckInStatus.arrived)

        // Show local notification
        sendArrivalNotification()
    }

    /**
     * Marks the session, saves it and sends the emergency data once. It then stops both monitors,
     * so no further ticks or fixes follow. The session stays in memory and storage until
     * stopCheckIn clears it.
     */
    private fun triggerEmergency() {
        val session = _activeSession.value ?: return

        Log.e(TAG, "\ud83d\udea8 CheckIn: EMERGENCY - Sending emergency data to contact")

        // Gather emergency data
        val emergencyData = collectEmergencyData()

        // Mark session as emergency
        session.markEmergency()
        _activeSession.value = session
        persistSession(session)

        // Send emergency message
        val senderName = getSenderName()
        val message = CheckInMessage.emergency(
            sessionId = session.id,
            emergencyData = emergencyData,
            destinationAddress = session.destinationAddress,
            senderName = senderName
        )
        onMessageSend?.invoke(message)

        // Send local emergency notification
        sendEmergencyNotification()

        // Stop monitoring
        stopLocationMonitoring()
        stopDeadlineMonitoring()
    }

    // MARK: - Emergency Data Collection

    private fun collectEmergencyData(): EmergencyData {
        // With no fix since creation, a fresh Location is used, so the coordinates and time read
        // as its zero defaults.
        val location = _currentLocation.value ?: Location("")
        val batteryLevel = getBatteryLevel()
        val isCharging = isBatteryCharging()
        val networkType = getNetworkType()

        // The location time and the movement time both come from the same last fix.
        return EmergencyData(
            lastKnownLatitude = location.latitude,
            lastKnownLongitude = location.longitude,
            lastLocationTime = location.time,
            batteryLevel = batteryLevel,
            isCharging = isCharging,
            networkType = networkType,
            deviceName = Build.MODEL,
            lastMovementTime = location.time
        )
    }

    private fun getBatteryLevel(): Double {
        val batteryManager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Capacity is a percentage, so 73 becomes 0.73.
        val level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        return level / 100.0
    }

    private fun isBatteryCharging(): Boolean {
        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver returns the sticky battery broadcast without registering anything. If
        // there is none, the status falls back to -1, which reads as not charging.
        val batteryStatus = context.registerReceiver(null, filter)
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging.
        return status == BatteryManager.BATTERY_STATUS_CHARGING ||
               status == BatteryManager.BATTERY_STATUS_FULL
    }

    private fun getNetworkType(): String {
        return "Cellular"
    }

    // MARK: - Notifications

    private fun sendLocalWarningNotification() {
        // TODO: Integrate with Android notification system
        Log.d(TAG, "\ud83d\udd14 Would send warning notification: Are you okay?")
    }

    private fun sendArrivalNotification() {
        Log.d(TAG, "\ud83d\udd14 Would send arrival notification")
    }

    private fun sendEmergencyNotification() {
        Log.d(TAG, "\ud83d\udd14 Would send emergency notification")
    }

    // MARK: - Persistence

    private fun persistSession(session: CheckInSession) {
        // The whole session is stored as JSON under one key; apply writes it asynchronously.
        val prefs = context.getSharedPreferences("checkin", Context.MODE_PRIVATE)
        val gson = com.google.gson.Gson()
        prefs.edit().putString("active_session", gson.toJson(session)).apply()
    }

    private fun loadPersistedSession() {
        val prefs = context.getSharedPreferences("checkin", Context.MODE_PRIVATE)
        // Nothing is stored, so there is nothing to resume.
        val json = prefs.getString("active_session", null) ?: return

        try {
            val gson = com.google.gson.Gson()
            // A parse failure, or a stored value that yields null, throws inside the try and ends
            // in the catch, which clears the stored copy.
            val session = gson.fromJson(json, CheckInSession::class.java)

            // Only an active session resumes; any other stored status is discarded.
            if (session.status == CheckInStatus.active) {
                _activeSession.value = session
                _isMonitoring.value = true
                // onMessageSend may still be null here. Messages raised before it is set are
                // skipped by the null-safe invokes.
                startLocationMonitoring()
                startDeadlineMonitoring()
                Log.d(TAG, "\ud83d\udee1\ufe0f CheckIn: Resumed active session ${session.id}")
            } else {
                clearPersistedSession()
            }
        } catch (e: Exception) {
            Log.e(TAG, "\u274c CheckIn: Failed to load persisted session: ${e.message}")
            clearPersistedSession()
        }
    }

    /**
     * Removes only the session key; the preferences file itself stays.
     */
    private fun clearPersistedSession() {
        val prefs = context.getSharedPreferences("checkin", Context.MODE_PRIVATE)
        prefs.edit().remove("active_session").apply()
    }

    /**
     * Blocks the calling thread until DataStore yields its first snapshot. Returns null when no
     * display name is stored.
     */
    private fun getSenderName(): String? {
        // The display name the app keeps in its settings store (onboarding and profile edit write it).
        return runBlocking { context.dataStore.data.first()[SettingsViewModel.KEY_DISPLAY_NAME] }
    }

    // MARK: - Message Handling (for contact's threads receiving our check-in)

    fun getActiveSessionForContact(contactKey: String): CheckInSession? {
        // The session is returned only if it is addressed to this contact and still active.
        // Otherwise the result is null.
        val session = _activeSession.value ?: return null
        return if (session.contactPublicKey == contactKey && session.status == CheckInStatus.active) {
            session
        } else {
            null
        }
    }

    /**
     * Handles check-in messages received from a contact. Each branch only logs and changes no
     * state here. Content that fromMessageString cannot parse is logged and dropped.
     */
    fun processIncomingCheckInMessage(senderKey: String, content: String) {
        val message = CheckInMessage.fromMessageString(content)
        if (message == null) {
            Log.e(TAG, "\u274c Failed to parse check-in message")
            return
        }

        Log.d(TAG, "\ud83d\udee1\ufe0f Received check-in message: ${message.type}")

        // The branches cover every message type the manager itself sends.
        when (message.type) {
            CheckInMessageType.started -> {
                // Contact started a check-in session
                Log.d(TAG, "\ud83d\udee1\ufe0f Contact started check-in to: ${message.destinationAddress}")
            }
            CheckInMessageType.update -> {
                // Contact location update
                val lat = message.currentLatitude
                val lng = message.currentLongitude
                Log.d(TAG, "\ud83d\udccd Contact location update: $lat, $lng")
            }
            CheckInMessageType.arrived -> {
                // Contact arrived safely
                Log.d(TAG, "\u2705 Contact arrived safely at: ${message.destinationAddress}")
            }
            CheckInMessageType.extended -> {
                // Contact extended their time
                Log.d(TAG, "\u23f0 Contact extended check-in time")
            }
            CheckInMessageType.cancelled -> {
                // Contact cancelled check-in
                Log.d(TAG, "\ud83d\udeab Contact cancelled check-in")
            }
            CheckInMessageType.emergency -> {
                // EMERGENCY: Contact may be in danger!
                Log.e(TAG, "\ud83d\udea8 EMERGENCY: Contact may be in danger!")
                // Emergency details are logged only when the message carries them.
                message.emergencyData?.let { data ->
                    Log.e(TAG, "   Last location: ${data.lastKnownLatitude}, ${data.lastKnownLongitude}")
                    Log.e(TAG, "   Battery: ${data.formattedBattery}")
                    Log.e(TAG, "   Device: ${data.deviceName}")
                }
            }
            // This is the message checkDeadline sends on the contact's side when they pass their
            // deadline.
            CheckInMessageType.warning -> {
                // Warning that contact hasn't arrived yet
                Log.w(TAG, "\u26a0\ufe0f Contact hasn't arrived yet!")
            }
        }
    }
}
