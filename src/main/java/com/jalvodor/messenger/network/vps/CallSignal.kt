/*
 * Models one call-signalling message and builds it from loosely keyed JSON, filling in defaults
 * for any field that is absent.
 */
package com.jalvodor.messenger.network.vps

import android.util.Base64
import org.json.JSONObject

data class CallSignal(
    val callId: String,
    val senderPublicKey: String,
    val type: CallSignalType,
    val payload: ByteArray,
    val timestamp: Long,
    val privacyMode: String = "direct"
) {
    /**
     * Only callId and type are compared, so two signals for the same call and type are equal even
     * if payload, sender or timestamp differ; hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CallSignal
        return callId == other.callId && type == other.type
    }
    override fun hashCode(): Int = 31 * callId.hashCode() + type.hashCode()
    override fun toString(): String = "CallSignal(callId=$callId, senderPublicKey=$senderPublicKey, type=$type, payload=${payload.contentToString()}, timestamp=$timestamp, privacyMode=$privacyMode)"
    companion object {
        fun fromJson(json: JSONObject): CallSignal {
            // Tries "sender", then "senderPublicKey", then "senderAddress"; ifEmpty turns a blank
            // value into null so the elvis moves on, ending at an empty string.
            val sender = json.optString("sender").ifEmpty { null }
                ?: json.optString("senderPublicKey").ifEmpty { null }
                ?: json.optString("senderAddress", "")
            // The type is upper-cased first, so "offer" becomes OFFER; an unknown or missing type
            // becomes CALL_REQUEST.
            val typeStr = json.optString("type", "").uppercase()
            val signalType = if (typeStr.isNotEmpty()) {
                try { CallSignalType.valueOf(typeStr) } catch (_: Exception) { CallSignalType.CALL_REQUEST }
            } else {
                CallSignalType.CALL_REQUEST
            }
            // Payload comes from "payload", else "signal". Invalid Base64 makes decode throw, and
            // nothing here catches it.
            return CallSignal(callId = json.optString("callId", ""), senderPublicKey = sender,
                type = signalType, payload = Base64.decode(json.optString("payload", json.optString("signal", "")), Base64.NO_WRAP),
                timestamp = json.optLong("timestamp", System.currentTimeMillis()),
                privacyMode = json.optString("privacy_mode", "direct"))
        }
    }
}
