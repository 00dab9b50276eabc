package com.jalvodor.messenger.network.mesh

// Simple JSON helpers
internal fun String.extractJsonString(key: String): String {
    // Takes the first match anywhere in the text; a missing key gives an empty string.
    val regex = """"$key"\s*:\s*"([^"]*)"""".toRegex()
    return regex.find(this)?.groupValues?.get(1) ?: ""
}

internal fun String.extractJsonLong(key: String): Long {
    // Only unsigned digits match, so a negative value or a missing key gives 0.
    val regex = """"$key"\s*:\s*(\d+)""".toRegex()
    return regex.find(this)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
}

internal fun String.extractJsonBoolean(key: String): Boolean {
    // A missing key gives false.
    val regex = """"$key"\s*:\s*(true|false)""".toRegex()
    return regex.find(this)?.groupValues?.get(1)?.toBoolean() ?: false
}
