package com.jalvodor.messenger.service

/**
 * A freshly generated X25519 key pair: the public key as Base64 text and the raw private key.
 */
data class KeyPairData(
    val publicKeyString: String,
    val privateKeyBytes: ByteArray
)
