/*
 * Carries one message across the mesh with its hop counter, hop limit and the ids of nodes that
 * have seen or routed it, and converts it to and from JSON text by hand. toJson builds the text
 * with string templates, and fromJson reads the scalar fields through extractJsonString and
 * extractJsonLong and pulls both arrays out with regular expressions. hopCount and both lists are
 * mutable, so they can be updated in place before the message is serialised again.
 */
package com.jalvodor.messenger.network.mesh

/**
 * A message being relayed through the mesh network.
 */
data class RelayMessage(
    val messageId: String,
    val originalSender: String,
    val finalRecipient: String,
    val encryptedPayload: String,
    val messageType: String,
    var hopCount: Int,
    val maxHops: Int,
    val seenBy: MutableList<String>,
    val timestamp: Long,
    val routePath: MutableList<String>
) {
    fun toJson(): String {
        // Each id is wrapped in double quotes, so [a, b] becomes "a","b" and an empty list gives
        // [].
        val seenByJson = seenBy.joinToString(",") { "\"$it\"" }
        val routePathJson = routePath.joinToString(",") { "\"$it\"" }
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again; x"y becomes x\"y.
        val escapedPayload = encryptedPayload.replace("\\", "\\\\").replace("\"", "\\\"")
        return """
        {
            "messageId": "$messageId",
            "originalSender": "$originalSender",
            "finalRecipient": "$finalRecipient",
            "encryptedPayload": "$escapedPayload",
            "messageType": "$messageType",
            "hopCount": $hopCount,
            "maxHops": $maxHops,
            "seenBy": [$seenByJson],
            "timestamp": $timestamp,
            "routePath": [$routePathJson]
        }
        """.trimIndent()
    }

    companion object {
        fun fromJson(json: String): RelayMessage {
            val messageId = json.extractJsonString("messageId")
            val originalSender = json.extractJsonString("originalSender")
            val finalRecipient = json.extractJsonString("finalRecipient")
            val encryptedPayload = json.extractJsonString("encryptedPayload")
            val messageType = json.extractJsonString("messageType")
            // hopCount and maxHops are read as Long and narrowed to Int.
            val hopCount = json.extractJsonLong("hopCount").toInt()
            val maxHops = json.extractJsonLong("maxHops").toInt()
            val timestamp = json.extractJsonLong("timestamp")

            // Parse seenBy array manually
            val seenByRegex = "\"seenBy\"\\s*:\\s*\\[(.*?)\\]".toRegex()
            // The lazy .*? captures only up to the first ], and no match yields an empty string.
            val seenByMatch = seenByRegex.find(json)?.groupValues?.get(1) ?: ""
            // Splitting "" gives one empty item, which the filter drops, so [] becomes an empty
            // list; "a", "b" becomes [a, b].
            val seenBy = seenByMatch.split(",")
                .map { it.trim().removeSurrounding("\"") }
                .filter { it.isNotEmpty() }
                .toMutableList()

            // Parse routePath array manually
            val routePathRegex = "\"routePath\"\\s*:\\s*\\[(.*?)\\]".toRegex()
            // Parsed the same way as seenBy.
            val routePathMatch = routePathRegex.find(json)?.groupValues?.get(1) ?: ""
            val routePath = routePathMatch.split(",")
                .map { it.trim().removeSurrounding("\"") }
                .filter { it.isNotEmpty() }
                .toMutableList()

            return RelayMessage(
                messageId = messageId,
                originalSender = originalSender,
                finalRecipient = finalRecipient,
                encryptedPayload = encryptedPayload,
                messageType = messageType,
                hopCount = hopCount,
                maxHops = maxHops,
                seenBy = seenBy,
                timestamp = timestamp,
                routePath = routePath
            )
        }
    }
}
