/*
 * Carries the ratchet fields sent with each message, which IOSRatchetMessage writes to and reads
 * from JSON. It overrides equals, hashCode and toString because the versions generated for a data
 * class would compare and print the ByteArray by reference instead of by content.
 */
package com.jalvodor.messenger.network.encryption

/**
 * iOS-compatible ratchet header (JSON-based)
 */
data class IOSRatchetHeader(
    val publicKey: ByteArray,
    val messageNumber: Int,
    val previousChainLength: Int,
    val isDHRatchet: Boolean,
    val timestamp: Double,
    val sessionVersion: Int,
    val sessionId: String
) {
    // Equality only considers the public key, message number and session id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IOSRatchetHeader) return false
        return publicKey.contentEquals(other.publicKey) &&
            messageNumber == other.messageNumber &&
            sessionId == other.sessionId
    }

    /**
     * It hashes the same three fields that equals compares, so headers that compare equal also
     * hash equal.
     */
    override fun hashCode(): Int {
        var result = publicKey.contentHashCode()
        result = result * 31 + messageNumber
        result = result * 31 + sessionId.hashCode()
        return result
    }

    /**
     * contentToString prints the key bytes themselves rather than the array's identity.
     */
    override fun toString(): String =
        "IOSRatchetHeader(publicKey=${publicKey.contentToString()}, messageNumber=$messageNumber" +
            ", previousChainLength=$previousChainLength, isDHRatchet=$isDHRatchet, timestamp=$timestamp" +
            ", sessionVersion=$sessionVersion, sessionId=$sessionId)"
}
