/*
 * Writes a MeshMessage as hand-built JSON text and reads it back with regex lookups keyed by the
 * same field names.
 */
package com.jalvodor.messenger.network.mesh

/**
 * Mesh message format
 */
data class MeshMessage(
    val id: String,
    val type: MessageType,
    val senderPublicKey: String,
    val senderName: String,
    val payload: String,
    val timestamp: Long,
    val encrypted: Boolean = true
) {
    /**
     * Only backslashes and double quotes are escaped; type goes out as its enum name, and
     * timestamp and encrypted as bare literals.
     */
    fun toJson(): String = """
        {
            "id": "${escapeJsonString(id)}",
            "type": "${type.name}",
            "senderPublicKey": "${escapeJsonString(senderPublicKey)}",
            "senderName": "${escapeJsonString(senderName)}",
            "payload": ${payload.let { "\"${escapeJsonString(it)}\"" }},
            "timestamp": $timestamp,
            "encrypted": $encrypted
        }
    """.trimIndent()

    private fun escapeJsonString(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")

    companion object {
        fun fromJson(json: String): MeshMessage {
            // Simple JSON parsing
            val id = json.extractJsonString("id")
            // An absent type key gives an empty string, so valueOf throws
            // IllegalArgumentException, as it does for any unknown name.
            val type = MessageType.valueOf(json.extractJsonString("type"))
            val senderPublicKey = json.extractJsonString("senderPublicKey")
            val senderName = json.extractJsonString("senderName")
            val payload = json.extractJsonString("payload")
            // Like the string fields above, a missing timestamp or encrypted key falls back to 0
            // or false rather than throwing.
            val timestamp = json.extractJsonLong("timestamp")
            val encrypted = json.extractJsonBoolean("encrypted")

            return MeshMessage(id, type, senderPublicKey, senderName, payload, timestamp, encrypted)
        }
    }
}
