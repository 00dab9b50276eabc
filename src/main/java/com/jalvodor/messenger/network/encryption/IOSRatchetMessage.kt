/*
 * Pairs a ratchet header with its ciphertext and converts both to and from a nested JSON object,
 * with byte arrays carried as Base64 strings. toJSON writes every header field under "header".
 * fromJSON reads them back from the same key names, so the two methods must be changed together.
 */
package com.jalvodor.messenger.network.encryption

import android.util.Base64

import org.json.JSONObject

/**
 * iOS-compatible ratchet message format (JSON-based)
 */
data class IOSRatchetMessage(
    val header: IOSRatchetHeader,
    val ciphertext: ByteArray
) {
    fun toJSON(): JSONObject = JSONObject().apply {
        put("header", JSONObject().apply {
            // NO_WRAP keeps the Base64 text on one line, and fromJSON decodes with the same flag.
            put("publicKey", Base64.encodeToString(header.publicKey, Base64.NO_WRAP))
            put("messageNumber", header.messageNumber)
            put("previousChainLength", header.previousChainLength)
            put("isDHRatchet", header.isDHRatchet)
            put("timestamp", header.timestamp)
            put("sessionVersion", header.sessionVersion)
            put("sessionId", header.sessionId)
        })
        put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IOSRatchetMessage) return false
        // Header equality uses IOSRatchetHeader.equals, so two messages that differ only in
        // timestamp, previousChainLength, isDHRatchet or sessionVersion still compare equal when
        // their ciphertexts match.
        return header == other.header && ciphertext.contentEquals(other.ciphertext)
    }

    override fun hashCode(): Int = header.hashCode() * 31 + ciphertext.contentHashCode()

    override fun toString(): String =
        "IOSRatchetMessage(header=$header, ciphertext=${ciphertext.contentToString()})"

    companion object {
        fun fromJSON(json: JSONObject): IOSRatchetMessage {
            val headerJson = json.getJSONObject("header")
            // publicKey, messageNumber and sessionId are read with get*, which throws
            // JSONException when the key is absent. The other fields fall back to defaults:
            // previousChainLength 0, isDHRatchet false, timestamp 0.0 and sessionVersion 2.
            val header = IOSRatchetHeader(
                publicKey = Base64.decode(headerJson.getString("publicKey"), Base64.NO_WRAP),
                messageNumber = headerJson.getInt("messageNumber"),
                previousChainLength = headerJson.optInt("previousChainLength", 0),
                isDHRatchet = headerJson.optBoolean("isDHRatchet", false),
                timestamp = headerJson.optDouble("timestamp", 0.0),
                sessionVersion = headerJson.optInt("sessionVersion", 2),
                sessionId = headerJson.getString("sessionId")
            )
            // ciphertext is also required, and malformed Base64 here or in publicKey makes decode
            // throw IllegalArgumentException.
            return IOSRatchetMessage(
                header = header,
                ciphertext = Base64.decode(json.getString("ciphertext"), Base64.NO_WRAP)
            )
        }
    }
}
