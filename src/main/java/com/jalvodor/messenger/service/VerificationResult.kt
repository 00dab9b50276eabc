package com.jalvodor.messenger.service

/**
 * Represents the result of a verification attempt
 */
data class VerificationResult(
    val isVerified: Boolean,
    val message: String
)
