package com.jalvodor.messenger.network.location

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Location share message format.
 *
 * Wire format: prefix 📍LOCATION📍 followed by JSON.
 * Timestamps use Apple epoch (seconds since 2001-01-01 00:00:00 UTC).
 */
@Serializable
data class LocationMessage(
    val latitude: Double,
    val longitude: Double,
    /** Apple epoch timestamp (seconds since 2001-01-01). */
    val timestamp: Double,
    val isLive: Boolean,
    /** Expiration as Apple epoch timestamp. Null for one-time shares. */
    val expiresAt: Double? = null,
    /** Accuracy in meters */
    val accuracy: Double? = null,
    /** Optional human-readable label */
    val address: String? = null,
    /** Session ID for live location updates — same ID across all updates in one session */
    val sessionId: String? = null,
    /** True when this message is a continuation of an existing live session (not a fresh start) */
    val isUpdate: Boolean = false,
    /** True when the sender explicitly stopped the live session */
    val isStopped: Boolean = false,
) {
    fun toMessageString(): String {
        // The JSON follows the prefix directly with no separator; fromMessageString strips exactly
        // this prefix.
        val json = json4.encodeToString(this)
        return "$MESSAGE_PREFIX$json"
    }

    val isExpired: Boolean
        get() {
            // A stopped session counts as expired at once, whatever expiresAt holds.
            if (isStopped) return true
            // Expiry is compared in Unix milliseconds, so expiresAt goes through the same
            // conversion as any incoming timestamp.
            val exp = expiresAt?.let { appleTimestampToUnixMillis(it) } ?: return false
            return System.currentTimeMillis() > exp
        }

    /** Seconds remaining until expiration, or null if none is set or it has passed */
    val remainingTimeSeconds: Long?
        get() {
            val exp = expiresAt?.let { appleTimestampToUnixMillis(it) } ?: return null
            // Integer division rounds toward zero, so 1,999 ms left gives 1 and 999 ms gives 0,
            // which is reported as null.
            val remaining = (exp - System.currentTimeMillis()) / 1000
            return if (remaining > 0) remaining else null
        }

    companion object {
        const val MESSAGE_PREFIX = "📍LOCATION📍"
        /**
         * Seconds from the Unix epoch to 2001-01-01 UTC; adding it turns an Apple timestamp into
         * Unix seconds.
         */
        private const val APPLE_EPOCH_OFFSET = 978307200.0
        private val json4 = Json {
            // Lets messages with extra fields still parse instead of failing.
            ignoreUnknownKeys = true
            // Fields equal to their defaults, such as isUpdate=false or a null expiresAt, are
            // still written, so every message carries all keys.
            encodeDefaults = true
        }

        /**
         * Example: Unix time 1,000,000,000,000 ms is 1e9 s, minus the offset gives 21,692,800.0.
         */
        fun nowAsAppleTimestamp(): Double = System.currentTimeMillis() / 1000.0 - APPLE_EPOCH_OFFSET

        /** Values above 1e10 are taken as Unix milliseconds already. */
        fun appleTimestampToUnixMillis(appleTs: Double): Long =
            if (appleTs > 1e10) appleTs.toLong()
            else ((APPLE_EPOCH_OFFSET + appleTs) * 1000).toLong()

        /** One-time location share (snapshot) */
        fun oneTime(
            location: android.location.Location,
            address: String? = null,
        ): LocationMessage = LocationMessage(
            latitude = location.latitude,
            longitude = location.longitude,
            timestamp = nowAsAppleTimestamp(),
            isLive = false,
            expiresAt = null,
            accuracy = location.accuracy.toDouble(),
            address = address,
            isStopped = false,
        )

        /** Start live location share — generates a new session ID if none is given */
        fun live(
            location: android.location.Location,
            duration: LiveDuration,
            address: String? = null,
            sessionId: String? = null,
        ): LocationMessage {
            // One reading of the clock feeds both timestamp and expiresAt, so their difference
            // equals the duration exactly.
            val now = nowAsAppleTimestamp()
            return LocationMessage(
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = now,
                isLive = true,
                expiresAt = duration.seconds.let { now + it.toDouble() },
                accuracy = location.accuracy.toDouble(),
                address = address,
                sessionId = sessionId ?: java.util.UUID.randomUUID().toString(),
                isUpdate = false,
                isStopped = false,
            )
        }

        /** Start live session with custom duration */
        fun liveWithCustomDuration(
            location: android.location.Location,
            durationSeconds: Long,
            address: String? = null,
            sessionId: String? = null,
        ): LocationMessage {
            // Same single clock reading as in live, so expiresAt minus timestamp is exactly
            // durationSeconds.
            val now = nowAsAppleTimestamp()
            return LocationMessage(
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = now,
                isLive = true,
                expiresAt = now + durationSeconds.toDouble(),
                accuracy = location.accuracy.toDouble(),
                address = address,
                sessionId = sessionId ?: java.util.UUID.randomUUID().toString(),
                isUpdate = false,
                isStopped = false,
            )
        }

        /** Continue live session — SAME sessionId, isUpdate=true */
        fun liveUpdate(
            location: android.location.Location,
            durationSeconds: Long,
            sessionId: String,
        ): LocationMessage {
            // The session ID is required here, so an update always joins the session it names.
            val now = nowAsAppleTimestamp()
            return LocationMessage(
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = now,
                isLive = true,
                expiresAt = now + durationSeconds.toDouble(),
                accuracy = location.accuracy.toDouble(),
                sessionId = sessionId,
                isUpdate = true,
                isStopped = false,
            )
        }

        /** Live update with specific remaining time */
        fun liveUpdateWithCustomDuration(
            location: android.location.Location,
            durationSeconds: Long,
            sessionId: String,
        ): LocationMessage {
            // Identical to liveUpdate; durationSeconds is taken as the time left from now.
            return liveUpdate(location, durationSeconds, sessionId)
        }

        /** Stop live location sharing — sets isStopped=true */
        fun stopped(sessionId: String, lastLocation: android.location.Location? = null): LocationMessage {
            // Without a last location the coordinates are 0.0, 0.0 and accuracy is null; expiresAt
            // equals timestamp.
            val now = nowAsAppleTimestamp()
            return LocationMessage(
                latitude = lastLocation?.latitude ?: 0.0,
                longitude = lastLocation?.longitude ?: 0.0,
                timestamp = now,
                isLive = true,
                expiresAt = now,
                accuracy = lastLocation?.accuracy?.toDouble(),
                sessionId = sessionId,
                isUpdate = true,
                isStopped = true,
            )
        }

        fun fromMessageString(string: String): LocationMessage? {
            // Text without the exact prefix is not a location message and yields null without
            // attempting to parse.
            if (!string.startsWith(MESSAGE_PREFIX)) return null
            val json = string.removePrefix(MESSAGE_PREFIX)
            // Any decode failure, including malformed JSON or missing required fields, is logged
            // and turned into null, so callers only test for null.
            return try {
                json4.decodeFromString<LocationMessage>(json)
            } catch (e: Exception) {
                android.util.Log.e("LocationMessage", "Failed to parse: ${e.message}")
                null
            }
        }
    }
}
