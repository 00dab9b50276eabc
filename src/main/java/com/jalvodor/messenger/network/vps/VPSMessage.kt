package com.jalvodor.messenger.network.vps

import android.util.Base64
import java.util.UUID
import org.json.JSONObject

// ============ Data Classes ============

/**
 * Represents a message stored on the VPS server.
 */
data class VPSMessage(
    val id: String,
    val senderPublicKey: String,
    val recipientPublicKey: String,
    val encryptedContent: ByteArray,
    val timestamp: Long,
    val type: String = "message"
) {
    /**
     * Equality and hashCode use only id, so copies with the same id dedupe in sets even if their
     * bytes differ. Otherwise the ByteArray would compare by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as VPSMessage
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    companion object {
        /**
         * Parse from VPS server JSON — tolerant of field-name variants
         * (sender/senderPublicKey, recipient/recipientPublicKey,
         * timestamp in seconds or millis, or missing).
         */
        fun fromJson(json: JSONObject): VPSMessage {
            // Sender: accept senderPublicKey, fall back to sender, senderAddress
            val sender = json.optString("senderPublicKey").takeIf { it.isNotEmpty() }
                ?: json.optString("sender").takeIf { it.isNotEmpty() }
                ?: json.optString("senderAddress", "")

            // Recipient: accept recipientPublicKey, fall back to recipient, recipientAddress
            val recipient = json.optString("recipientPublicKey").takeIf { it.isNotEmpty() }
                ?: json.optString("recipient").takeIf { it.isNotEmpty() }
                ?: json.optString("recipientAddress", "")

            // EncryptedContent: base64 — accept encryptedContent, fall back to content
            val encryptedContentB64 = json.optString("encryptedContent").takeIf { it.isNotEmpty() }
                ?: json.optString("content", "")

            // Timestamp: detect seconds vs millis by magnitude, fall back to now if missing
            val raw = json.optDouble("timestamp", 0.0)
            // For example, 700_000_000 becomes (700_000_000 + 978_307_200) × 1000 =
            // 1_678_307_200_000 ms, and 1_700_000_000 becomes 1_700_000_000_000 ms.
            val timestamp = when {
                // A missing or zero timestamp is replaced by this device's clock.
                raw == 0.0 -> System.currentTimeMillis()
                // Below 1e12 the value is in seconds
                raw < 1_000_000_000_000L -> if (raw < 1_000_000_000) {
                    // Apple epoch seconds → ms
                    ((raw + 978_307_200.0) * 1000.0).toLong()
                } else {
                    // Unix seconds → ms
                    (raw * 1000.0).toLong()
                }
                else -> raw.toLong() // already ms
            }

            // Without an id, a random UUID is used, so the same message parsed twice gets two ids
            // and won't dedupe. Invalid base64 makes Base64.decode throw IllegalArgumentException.
            return VPSMessage(
                id = json.optString("id").takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString(),
                senderPublicKey = sender,
                recipientPublicKey = recipient,
                encryptedContent = Base64.decode(encryptedContentB64, Base64.NO_WRAP),
                timestamp = timestamp,
                type = json.optString("type", "message")
            )
        }
    }
}
