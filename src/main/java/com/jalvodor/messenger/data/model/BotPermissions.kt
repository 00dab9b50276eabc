/*
 * Holds five bot permission flags and converts them to and from a fixed JSON string. toJson writes
 * every flag as a literal boolean, and fromJson reads them back by searching for exact text
 * instead of parsing, so the two must keep the same key names and spacing.
 */
package com.jalvodor.messenger.data.model

/**
 * Bot permissions model.
 */
data class BotPermissions(
    val canSendMessages: Boolean = true,
    val canReadMessages: Boolean = true,
    val canSendMedia: Boolean = false,
    val canPinMessages: Boolean = false,
    val canManageMembers: Boolean = false
) {
    fun toJson(): String {
        // No spaces follow the colons, which matches the exact patterns fromJson searches for;
        // changing this layout would make round-tripped flags read back as false.
        return """{"canSendMessages":$canSendMessages,"canReadMessages":$canReadMessages,"canSendMedia":$canSendMedia,"canPinMessages":$canPinMessages,"canManageMembers":$canManageMembers}"""
    }
    
    companion object {
        /**
         * An empty string gives the defaults (send and read allowed), but any other input starts
         * from all false, so "{}" grants nothing.
         */
        fun fromJson(json: String): BotPermissions {
            if (json.isEmpty()) return BotPermissions()
            return try {
                // Simple substring matching on the serialized flags
                val canSend = json.contains("\"canSendMessages\":true")
                val canRead = json.contains("\"canReadMessages\":true")
                val canMedia = json.contains("\"canSendMedia\":true")
                val canPin = json.contains("\"canPinMessages\":true")
                val canManage = json.contains("\"canManageMembers\":true")
                BotPermissions(canSend, canRead, canMedia, canPin, canManage)
            } catch (e: Exception) {
                BotPermissions()
            }
        }
    }
}
