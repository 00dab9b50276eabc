/*
 * Turns a mesh frame into UTF-8 JSON bytes and back. toJSON writes each property under its own
 * name, with seenBy as a JSON array, and fromJSON reads the same keys, so renaming a key on one
 * side breaks the other. Parsing never throws: any bad input comes back as null, which callers
 * must handle.
 */
package com.jalvodor.messenger.network.mesh

import org.json.JSONArray
import org.json.JSONObject

/**
 * Cross-platform message format
 */
data class CrossPlatformMessage(
    val id: String,
    val type: String,
    val senderPublicKey: String,
    val senderName: String,
    val recipientPublicKey: String,
    val payload: String,
    val timestamp: Double,
    val hopCount: Int,
    val maxHops: Int,
    val seenBy: List<String>,
    val platform: String
) {
    fun toJSON(): ByteArray {
        val json = JSONObject().apply {
            put("id", id)
            put("type", type)
            put("senderPublicKey", senderPublicKey)
            put("senderName", senderName)
            put("recipientPublicKey", recipientPublicKey)
            put("payload", payload)
            put("timestamp", timestamp)
            put("hopCount", hopCount)
            put("maxHops", maxHops)
            // Each seenBy entry becomes one array element, in list order.
            put("seenBy", JSONArray(seenBy))
            put("platform", platform)
        }
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        fun fromJSON(data: ByteArray): CrossPlatformMessage? {
            return try {
                val json = JSONObject(String(data, Charsets.UTF_8))
                // A missing or non-array seenBy yields an empty list instead of failing the parse.
                val seenByArray = json.optJSONArray("seenBy")
                val seenBy = mutableListOf<String>()
                if (seenByArray != null) {
                    for (i in 0 until seenByArray.length()) {
                        seenBy.add(seenByArray.getString(i))
                    }
                }
                CrossPlatformMessage(
                    id = json.getString("id"),
                    type = json.getString("type"),
                    senderPublicKey = json.getString("senderPublicKey"),
                    senderName = json.getString("senderName"),
                    recipientPublicKey = json.optString("recipientPublicKey", ""),
                    payload = json.getString("payload"),
                    timestamp = json.getDouble("timestamp"),
                    hopCount = json.getInt("hopCount"),
                    maxHops = json.getInt("maxHops"),
                    seenBy = seenBy,
                    platform = json.getString("platform")
                )
            } catch (e: Exception) {
                // Missing required keys, wrong value types or malformed JSON all land here and
                // return null.
                null
            }
        }
    }
}
