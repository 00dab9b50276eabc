/*
 * Payload checks run in order: the location prefix first, then the reaction prefix, then any text
 * starting with a brace, which is parsed as JSON. Only after a label or the text is chosen are
 * bidi and control characters stripped and the result trimmed again. JSON that fails to parse
 * falls back to the trimmed text, so a message that merely looks like JSON is shown as typed.
 */
package com.jalvodor.messenger.util

import org.json.JSONObject

/**
 * Turns message content into text fit for previews, notifications and pinned-message bars:
 * wire payloads (location shares, reactions, media JSON, protocol envelopes) become short labels
 * or nothing, and characters that hide or reorder text are removed.
 */
object MessageSanitizer {
    private const val LOCATION_PREFIX = "📍LOCATION📍"
    private const val REACTION_PREFIX = "🔥REACTION🔥"

    /** Bidirectional embeddings, overrides and isolates, which can make text read differently. */
    private val BIDI_CONTROLS = Regex("[\\u202A-\\u202E\\u2066-\\u2069]")

    /** C0 control characters and DEL, keeping tab and newline. */
    private val CONTROL_CHARS = Regex("[\\u0000-\\u0008\\u000B-\\u001F\\u007F]")

    /**
     * Returns the displayable form of [text]; an empty string when it is a payload with nothing to
     * show, so callers can fall back to a generic label.
     */
    fun sanitizeForDisplay(text: String): String {
        // Trimming first lets a payload with leading whitespace still match its prefix or opening
        // brace.
        val trimmed = text.trim()
        val readable = when {
            // Whatever follows the location prefix is ignored, and the label is fixed.
            trimmed.startsWith(LOCATION_PREFIX) -> "📍 Location"
            // A reaction body that fails to parse, or has an empty or missing emoji, gives an
            // empty string. For example, the prefix followed by {"emoji":"X"} gives "Reacted X",
            // and the prefix followed by {"emoji":""} gives "".
            trimmed.startsWith(REACTION_PREFIX) ->
                jsonOrNull(trimmed.removePrefix(REACTION_PREFIX))?.optString("emoji", "")
                    ?.takeIf { it.isNotEmpty() }?.let { "Reacted $it" } ?: ""
            // A brace that doesn't parse keeps the trimmed text, so "{hi" shows as "{hi".
            trimmed.startsWith("{") -> jsonOrNull(trimmed)?.let { payloadLabel(it) } ?: trimmed
            else -> trimmed
        }
        return readable.replace(BIDI_CONTROLS, "").replace(CONTROL_CHARS, "").trim()
    }

    /**
     * Media JSON shows its caption or kind, other typed or encrypted JSON shows nothing; null for
     * JSON that is no payload, which is shown as written.
     */
    private fun payloadLabel(json: JSONObject): String? {
        // optString gives "" for a missing type, so only an explicit "media" value enters this
        // branch.
        if (json.optString("type") == "media") {
            // A non-blank caption takes precedence over the media kind.
            json.optString("caption", "").takeIf { it.isNotBlank() }?.let { return it }
            // lowercase() makes the kind case-insensitive, so "Video" and "VIDEO" both give the
            // video label; a missing mediaType falls to the attachment label.
            return when (json.optString("mediaType").lowercase()) {
                "image", "photo" -> "📷 Photo"
                "video" -> "🎥 Video"
                "audio" -> "🎤 Voice message"
                "document" -> "📄 Document"
                "location" -> "📍 Location"
                else -> "📎 Attachment"
            }
        }
        // The empty string hides typed or encrypted JSON. Null makes the caller show the trimmed
        // JSON itself, so {"a":1} is displayed unchanged.
        return if (json.has("type") || json.has("ciphertext") || json.has("encryptedContent")) "" else null
    }

    /**
     * Any parse failure, including text that is no JSON object, becomes null.
     */
    private fun jsonOrNull(text: String): JSONObject? = try {
        JSONObject(text)
    } catch (e: Exception) {
        null
    }
}
