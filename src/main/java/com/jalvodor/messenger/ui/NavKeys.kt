package com.jalvodor.messenger.ui

import android.net.Uri

/**
 * A public key (Base64, with '/', '+' and '=') as one navigation route segment.
 */
fun encodeKeyForNav(key: String): String = Uri.encode(key)

/** The public key that [encodeKeyForNav] put into a route segment. */
fun decodeKeyFromNav(encoded: String): String = Uri.decode(encoded)
