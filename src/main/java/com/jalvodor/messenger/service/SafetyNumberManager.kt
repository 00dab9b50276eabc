package com.jalvodor.messenger.service

import android.content.Context
import com.jalvodor.messenger.network.encryption.CryptoManager
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Safety numbers: the digits both sides of a conversation derive from their two public keys and
 * compare out of band to make sure no key was swapped in between.
 */
@Singleton
class SafetyNumberManager @Inject constructor(
    @ApplicationContext context: Context,
    private val cryptoManager: CryptoManager
) {
    /** The safety number of this identity and [theirPublicKey]; both devices get the same one. */
    fun getSafetyNumber(theirPublicKey: String): String =
        cryptoManager.generateSafetyNumber(cryptoManager.exportPublicKeyBase64(), theirPublicKey)

    /**
     * Compare [theirSafetyNumber], as shown on the contact's device, with ours. Spacing does
     * not matter; the digits must all match.
     */
    fun verifySafetyNumber(theirPublicKey: String, theirSafetyNumber: String): VerificationResult {
        val ours = getSafetyNumber(theirPublicKey).filter { it.isDigit() }
        val theirs = theirSafetyNumber.filter { !it.isWhitespace() }
        return if (ours == theirs) {
            VerificationResult(isVerified = true, message = "Safety numbers match")
        } else {
            VerificationResult(isVerified = false, message = "Safety numbers do not match")
        }
    }
}
