/*
 * Defines the check-in message that travels as chat text. Factory methods in the companion build
 * one message per event type. toMessageString turns a message into the prefix followed by its Gson
 * JSON, and fromMessageString reverses that for incoming text. Fields a type does not use stay
 * null, so each message carries only what its type needs. Received text should pass through
 * fromMessageString before use, because a matching prefix alone does not prove the text parses.
 * displayTitle and displayIcon map the type to fixed labels and icon names.
 */
package com.jalvodor.messenger.data.model

import com.google.gson.Gson

data class CheckInMessage(
    val type: CheckInMessageType,
    val sessionId: String,
    val destinationAddress: String? = null,
    val transportMode: TransportMode? = null,
    val estimatedArrival: Long? = null,
    val currentLatitude: Double? = null,
    val currentLongitude: Double? = null,
    val emergencyData: EmergencyData? = null,
    val timestamp: Long = System.currentTimeMillis(),
    val senderName: String? = null
) {
    companion object {
        /**
         * Sending and parsing both match on this exact string, so changing it means text sent with
         * the old prefix is no longer recognised as a check-in.
         */
        const val MESSAGE_PREFIX = "🛡️CHECK_IN🛡️"

        /**
         * Copies destination, transport mode and ETA from the session; the later update and
         * extended messages carry only the session id plus the field that changed.
         */
        fun started(session: CheckInSession, senderName: String? = null): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.started,
                sessionId = session.id,
                destinationAddress = session.destinationAddress,
                transportMode = session.transportMode,
                estimatedArrival = session.estimatedArrivalTime,
                senderName = senderName
            )

        fun update(sessionId: String, latitude: Double, longitude: Double): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.update,
                sessionId = sessionId,
                currentLatitude = latitude,
                currentLongitude = longitude
            )

        fun arrived(sessionId: String, destinationAddress: String, senderName: String? = null): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.arrived,
                sessionId = sessionId,
                destinationAddress = destinationAddress,
                senderName = senderName
            )

        fun extended(sessionId: String, newETA: Long): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.extended,
                sessionId = sessionId,
                estimatedArrival = newETA
            )

        fun cancelled(sessionId: String): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.cancelled,
                sessionId = sessionId
            )

        fun warning(sessionId: String): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.warning,
                sessionId = sessionId
            )

        /**
         * Copies the last known coordinates into currentLatitude and currentLongitude, so
         * emergency and update messages keep a position in the same fields.
         */
        fun emergency(
            sessionId: String,
            emergencyData: EmergencyData,
            destinationAddress: String,
            senderName: String? = null
        ): CheckInMessage =
            CheckInMessage(
                type = CheckInMessageType.emergency,
                sessionId = sessionId,
                destinationAddress = destinationAddress,
                currentLatitude = emergencyData.lastKnownLatitude,
                currentLongitude = emergencyData.lastKnownLongitude,
                emergencyData = emergencyData,
                senderName = senderName
            )

        /**
         * Returns null for text without the prefix, with malformed JSON or without a known type,
         * so callers can treat any non-null result as a check-in.
         */
        fun fromMessageString(string: String): CheckInMessage? {
            if (!string.startsWith(MESSAGE_PREFIX)) return null
            val jsonString = string.removePrefix(MESSAGE_PREFIX)
            return try {
                // Gson fills fields without calling the Kotlin constructor, so the declared
                // non-null type can still come back null when the JSON omits it or names an
                // unknown constant.
                val parsed: CheckInMessage? = Gson().fromJson(jsonString, CheckInMessage::class.java)
                val parsedType: CheckInMessageType? = parsed?.type
                if (parsedType == null) null else parsed
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Checks only the prefix, so fromMessageString can still return null for text that passes
         * this check.
         */
        fun isCheckInMessage(string: String): Boolean = string.startsWith(MESSAGE_PREFIX)
    }

    fun toMessageString(): String {
        // By default Gson leaves null fields out of the output and writes type by its constant
        // name.
        val json = Gson().toJson(this)
        return "$MESSAGE_PREFIX$json"
    }

    val displayTitle: String
        get() = when (type) {
            CheckInMessageType.started  -> "Check-In Started"
            CheckInMessageType.update   -> "Location Update"
            CheckInMessageType.arrived  -> "Arrived Safely"
            CheckInMessageType.extended -> "Time Extended"
            CheckInMessageType.cancelled -> "Check-In Cancelled"
            CheckInMessageType.warning  -> "Check-In Warning"
            CheckInMessageType.emergency -> "Emergency Alert"
        }

    val displayIcon: String
        get() = when (type) {
            CheckInMessageType.started  -> "shield_checkered"
            CheckInMessageType.update   -> "location_on"
            CheckInMessageType.arrived  -> "verified_user"
            CheckInMessageType.extended -> "schedule"
            CheckInMessageType.cancelled -> "cancel"
            CheckInMessageType.warning  -> "warning"
            CheckInMessageType.emergency -> "sos"
        }
}
