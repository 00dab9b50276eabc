/*
 * Holds restored key bytes; only x25519Private is required, and both signing keys may be null.
 */
package com.jalvodor.messenger.ui.screens

internal data class RestoredKeys(
    val x25519Private: ByteArray,
    val signingPrivate: ByteArray?,
    val signingPublic: ByteArray?
)
