package com.jalvodor.messenger.network.encryption

import android.util.Base64
import android.util.Log
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/**
 * Handles cryptographic operations for the messenger app.
 *
 * Uses BouncyCastle for X25519 (key exchange) and Ed25519 (signing).
 */
@Singleton
class CryptoManager @Inject constructor() {

    companion object {
        private const val TAG = "CryptoManager"
        private const val KEY_SIZE = 32  // X25519 keys are 32 bytes
        private const val GCM_NONCE_LENGTH = 12  // AES-GCM nonce is 12 bytes
        private const val GCM_TAG_LENGTH = 128  // AES-GCM tag is 128 bits
    }

    // Identity key pair - X25519 for key agreement
    private var privateKeyParams: X25519PrivateKeyParameters? = null
    private var publicKeyParams: X25519PublicKeyParameters? = null

    // Identity key pair - Ed25519 for signing
    private var signingPrivateKey: Ed25519PrivateKeyParameters? = null
    private var signingPublicKey: Ed25519PublicKeyParameters? = null

    /**
     * Generate a new X25519 key pair for this device.
     * Also generates an Ed25519 signing key pair.
     * Returns the private key and public key as raw bytes.
     */
    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        Log.d(TAG, "🔑 Generating X25519 key pair (iOS compatible)...")

        val keyPairGenerator = X25519KeyPairGenerator()
        keyPairGenerator.init(X25519KeyGenerationParameters(SecureRandom()))
        val keyPair = keyPairGenerator.generateKeyPair()

        // Only the X25519 pair is returned. The Ed25519 pair stays in memory and is read through
        // getSigningPublicKey and exportSigningPrivateKey.
        privateKeyParams = keyPair.private as X25519PrivateKeyParameters
        publicKeyParams = keyPair.public as X25519PublicKeyParameters

        // Generate Ed25519 signing key pair
        Log.d(TAG, "🔑 Generating Ed25519 signing key pair...")
        val signingKeyPairGenerator = Ed25519KeyPairGenerator()
        signingKeyPairGenerator.init(Ed25519KeyGenerationParameters(SecureRandom()))
        val signingKeyPair = signingKeyPairGenerator.generateKeyPair()

        signingPrivateKey = signingKeyPair.private as Ed25519PrivateKeyParameters
        signingPublicKey = signingKeyPair.public as Ed25519PublicKeyParameters

        Log.d(TAG, "✅ X25519 + Ed25519 key pairs generated successfully")
        // Calling this replaces any existing identity keys, including the signing pair.
        return Pair(privateKeyParams!!.encoded, publicKeyParams!!.encoded)
    }

    /**
     * Get existing keys or generate new ones if none exist.
     *
     * Returns: Pair of (privateKey: ByteArray, publicKey: ByteArray)
     */
    fun getOrCreateKeyPair(): Pair<ByteArray, ByteArray> {
        // If keys already exist in memory, use them
        if (privateKeyParams != null && publicKeyParams != null) {
            // This returns only the X25519 pair. The Ed25519 signing keys may still be null here
            // when the pair came from setKeyPair.
            return Pair(privateKeyParams!!.encoded, publicKeyParams!!.encoded)
        }

        // No keys in memory - generate new pair
        return generateKeyPair()
    }

    /**
     * Set the key pair from stored bytes (for key restoration from storage).
     */
    fun setKeyPair(privateKeyBytes: ByteArray, publicKeyBytes: ByteArray) {
        require(privateKeyBytes.size == KEY_SIZE) { "Private key must be $KEY_SIZE bytes" }
        require(publicKeyBytes.size == KEY_SIZE) { "Public key must be $KEY_SIZE bytes" }

        // The public key is not checked against the private key. A mismatched pair will be stored
        // as given.
        privateKeyParams = X25519PrivateKeyParameters(privateKeyBytes, 0)
        publicKeyParams = X25519PublicKeyParameters(publicKeyBytes, 0)

        Log.d(TAG, "✅ Key pair loaded from stored keys")
    }

    /**
     * Set the Ed25519 signing key pair from stored bytes.
     */
    fun setSigningKeyPair(privateKeyBytes: ByteArray, publicKeyBytes: ByteArray) {
        require(privateKeyBytes.size == KEY_SIZE) { "Signing private key must be $KEY_SIZE bytes" }
        require(publicKeyBytes.size == KEY_SIZE) { "Signing public key must be $KEY_SIZE bytes" }

        signingPrivateKey = Ed25519PrivateKeyParameters(privateKeyBytes, 0)
        signingPublicKey = Ed25519PublicKeyParameters(publicKeyBytes, 0)

        Log.d(TAG, "✅ Signing key pair loaded from stored keys")
    }

    /**
     * Apply a pre-computed X25519 key pair.
     * Sets both private and public key.
     */
    fun applyNewKeyPair(publicKeyBase64: String, privateKeyBytes: ByteArray) {
        require(privateKeyBytes.size == KEY_SIZE) { "Private key must be $KEY_SIZE bytes" }
        // NO_WRAP decoding takes standard Base64 only. Base64URL input is handled by
        // importPublicKey, not here.
        val publicKeyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP)
        require(publicKeyBytes.size == KEY_SIZE) { "Public key must be $KEY_SIZE bytes" }

        privateKeyParams = X25519PrivateKeyParameters(privateKeyBytes, 0)
        publicKeyParams = X25519PublicKeyParameters(publicKeyBytes, 0)
    }

    /**
     * Export the private key as raw bytes (for storage).
     */
    fun exportPrivateKeyBytes(): ByteArray {
        return privateKeyParams?.encoded ?: throw IllegalStateException("No key pair available")
    }

    /**
     * Export the private key as Base64 string (for storage)
     */
    fun exportPrivateKey(): String {
        return Base64.encodeToString(exportPrivateKeyBytes(), Base64.NO_WRAP)
    }

    /**
     * Export the public key as Base64 string
     */
    fun exportPublicKey(): String {
        val publicKey = publicKeyParams?.encoded
            ?: throw IllegalStateException("No key pair available")
        return Base64.encodeToString(publicKey, Base64.NO_WRAP)
    }

    /**
     * Get the public key as raw bytes
     */
    fun getPublicKey(): ByteArray {
        return publicKeyParams?.encoded ?: throw IllegalStateException("No key pair available")
    }

    /**
     * Get the public key as Base64 string
     */
    fun exportPublicKeyBase64(): String {
        return exportPublicKey()
    }

    /**
     * Get the public key as Base64 string, or an empty string if none exists
     */
    fun getPublicKeyString(): String {
        // An empty string means no key is loaded, whereas exportPublicKey throws in that case.
        val key = publicKeyParams?.encoded ?: return ""
        return Base64.encodeToString(key, Base64.NO_WRAP)
    }

    /**
     * Import a peer's public key from Base64 string
     * Handles both Base64 and Base64URL formats
     */
    fun importPublicKey(base64String: String): X25519PublicKeyParameters {
        // Normalize Base64URL to standard Base64
        val standardBase64 = base64String
            .replace("-", "+")
            .replace("_", "/")

        // Add padding if needed
        val padded = when (standardBase64.length % 4) {
            2 -> "$standardBase64=="
            3 -> "$standardBase64="
            else -> standardBase64
        }

        val keyBytes = Base64.decode(padded, Base64.NO_WRAP)
        // Only the first 20 input characters go into the message, to keep error text short for
        // long or malformed input.
        require(keyBytes.size == KEY_SIZE) {
            "Public key must be $KEY_SIZE bytes, got ${keyBytes.size} (input: ${base64String.take(20)}...)"
        }
        return X25519PublicKeyParameters(keyBytes, 0)
    }

    /**
     * Import a peer's public key from raw bytes
     */
    fun importPublicKeyFromBytes(keyBytes: ByteArray): X25519PublicKeyParameters {
        require(keyBytes.size == KEY_SIZE) { "Public key must be $KEY_SIZE bytes, got ${keyBytes.size}" }
        return X25519PublicKeyParameters(keyBytes, 0)
    }

    /**
     * Derive a shared secret with another device's public key.
     *
     * Uses ECDH (Elliptic Curve Diffie-Hellman) with X25519.
     */
    fun deriveSharedSecret(peerPublicKey: X25519PublicKeyParameters): ByteArray {
        // This needs an identity private key from generateKeyPair, setKeyPair or applyNewKeyPair.
        val myPrivateKey = privateKeyParams
            ?: throw IllegalStateException("No private key available")

        val agreement = X25519Agreement()
        agreement.init(myPrivateKey)

        // agreementSize is 32 for X25519.
        val sharedSecret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(peerPublicKey, sharedSecret, 0)

        return sharedSecret
    }

    /**
     * Derive shared secret from Base64-encoded peer public key
     */
    fun deriveSharedSecret(peerPublicKeyBase64: String): ByteArray {
        val peerKey = importPublicKey(peerPublicKeyBase64)
        return deriveSharedSecret(peerKey)
    }

    /**
     * Derive shared secret from raw peer public key bytes
     */
    fun deriveSharedSecret(peerPublicKeyBytes: ByteArray): ByteArray {
        val peerKey = importPublicKeyFromBytes(peerPublicKeyBytes)
        return deriveSharedSecret(peerKey)
    }

    /**
     * HKDF key derivation (RFC 5869) using HMAC-SHA256.
     *
     * Derives a symmetric key from a shared secret using
     * HKDF extract-then-expand per RFC 5869.
     */
    fun hkdfDerive(
        sharedSecret: ByteArray,
        salt: ByteArray = ByteArray(0),
        info: ByteArray = ByteArray(0),
        outputLength: Int = 32
    ): ByteArray {
        // HKDF-Extract: PRK = HMAC-Hash(salt, IKM)
        // If salt is empty, use a zero-filled byte array of hash length
        val effectiveSalt = if (salt.isEmpty()) ByteArray(32) else salt
        val prk = hkdfExtract(effectiveSalt, sharedSecret)

        // HKDF-Expand: OKM = T(1) || T(2) || ...
        return hkdfExpand(prk, info, outputLength)
    }

    // Variant taking the info as a string; a null salt is treated as empty
    fun hkdfDerive(sharedSecret: ByteArray, salt: ByteArray? = null, info: String = "", outputLength: Int = 32): ByteArray {
        // A null salt and an empty salt lead to the same derived key.
        return hkdfDerive(sharedSecret, salt ?: ByteArray(0), info.toByteArray(Charsets.UTF_8), outputLength)
    }

    /**
     * HKDF-Extract (RFC 5869 Section 2.2): PRK = HMAC-Hash(salt, IKM)
     */
    private fun hkdfExtract(salt: ByteArray, ikm: ByteArray): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(salt, "HmacSHA256"))
        return hmac.doFinal(ikm)
    }

    /**
     * HKDF-Expand (RFC 5869 Section 2.3): OKM = T(1) || T(2) || ...
     * T(i) = HMAC(PRK, T(i-1) || info || i)
     */
    private fun hkdfExpand(prk: ByteArray, info: ByteArray, outputLength: Int): ByteArray {
        val hmac = Mac.getInstance("HmacSHA256")
        hmac.init(SecretKeySpec(prk, "HmacSHA256"))

        val hashLength = 32 // SHA-256 output
        // This is a ceiling division. For example, outputLength 40 gives (40 + 31) / 32 = 2
        // blocks, and the last block contributes only 8 bytes.
        val n = (outputLength + hashLength - 1) / hashLength
        val okm = ByteArray(outputLength)
        var previousBlock = ByteArray(0)
        var offset = 0

        for (i in 1..n) {
            // The Mac is reset before each block, so every T(i) is computed only over T(i-1), info
            // and i.
            hmac.reset()
            hmac.update(previousBlock)
            hmac.update(info)
            // The block counter is a single byte, as in RFC 5869, so n must stay at 255 or below.
            // That means outputLength can be at most 255 * 32 = 8160 bytes; past that, the counter
            // wraps and blocks repeat. An outputLength of 0 gives n = 0 and an empty result.
            hmac.update(i.toByte())
            previousBlock = hmac.doFinal()

            // The final block is cut to the bytes still needed, so okm is exactly outputLength
            // bytes long.
            val blockSize = minOf(hashLength, outputLength - offset)
            System.arraycopy(previousBlock, 0, okm, offset, blockSize)
            offset += blockSize
        }

        return okm
    }

    /**
     * Generate an ephemeral X25519 key pair.
     * Returns: Pair of (privateKey: ByteArray, publicKey: ByteArray)
     */
    fun generateEphemeralKeyPair(): Pair<ByteArray, ByteArray> {
        val keyPairGenerator = X25519KeyPairGenerator()
        keyPairGenerator.init(X25519KeyGenerationParameters(SecureRandom()))
        val keyPair = keyPairGenerator.generateKeyPair()

        val privateKey = keyPair.private as X25519PrivateKeyParameters
        val publicKey = keyPair.public as X25519PublicKeyParameters

        return Pair(privateKey.encoded, publicKey.encoded)
    }

    /**
     * Derive a shared secret from explicit private and public key bytes,
     * without using the identity key pair.
     */
    fun deriveSharedSecretWithKeys(privateKeyBytes: ByteArray, publicKeyBytes: ByteArray): ByteArray {
        require(privateKeyBytes.size == KEY_SIZE) { "Private key must be $KEY_SIZE bytes" }
        require(publicKeyBytes.size == KEY_SIZE) { "Public key must be $KEY_SIZE bytes" }

        val privateKey = X25519PrivateKeyParameters(privateKeyBytes, 0)
        val publicKey = X25519PublicKeyParameters(publicKeyBytes, 0)

        val agreement = X25519Agreement()
        agreement.init(privateKey)

        val sharedSecret = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(publicKey, sharedSecret, 0)

        return sharedSecret
    }

    /**
     * Encrypt data using AES-256-GCM with a symmetric key.
     *
     * Output format: nonce (12 bytes) + ciphertext + tag (16 bytes)
     */
    fun encryptAESGCM(plaintext: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_SIZE) { "Key must be $KEY_SIZE bytes for AES-256" }

        // Generate random nonce
        val nonce = ByteArray(GCM_NONCE_LENGTH)
        // A fresh random nonce is drawn for every call. Reusing a nonce under the same key would
        // break GCM, and every message between the same two identity keys derives the same key.
        SecureRandom().nextBytes(nonce)

        // Initialize cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // Encrypt (Java combines ciphertext + tag)
        val ciphertextWithTag = cipher.doFinal(plaintext)

        // Return nonce + ciphertext + tag (combined format)
        return nonce + ciphertextWithTag
    }

    /**
     * Decrypt data using AES-256-GCM with a symmetric key.
     *
     * Input format: nonce (12 bytes) + ciphertext + tag (16 bytes)
     */
    fun decryptAESGCM(sealedBox: ByteArray, key: ByteArray): ByteArray {
        require(key.size == KEY_SIZE) { "Key must be $KEY_SIZE bytes for AES-256" }
        // The box must hold at least the 12-byte nonce plus the 16-byte tag, plus at least one
        // byte. This means an empty plaintext, sealed as exactly 28 bytes, is rejected here even
        // though encryptAESGCM can produce it.
        require(sealedBox.size > GCM_NONCE_LENGTH + 16) { "Sealed box too short" }

        // Extract nonce
        val nonce = sealedBox.sliceArray(0 until GCM_NONCE_LENGTH)

        // Extract ciphertext + tag (rest of the data)
        val ciphertextWithTag = sealedBox.sliceArray(GCM_NONCE_LENGTH until sealedBox.size)

        // Initialize cipher
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // Decrypt
        return cipher.doFinal(ciphertextWithTag)
    }

    /**
     * Convenience method: encrypt using AES-GCM with a key.
     */
    fun encryptAES(plaintext: ByteArray, key: ByteArray): ByteArray {
        return encryptAESGCM(plaintext, key)
    }

    /**
     * Convenience method: decrypt using AES-GCM with a key.
     */
    fun decryptAES(sealedBox: ByteArray, key: ByteArray): ByteArray {
        return decryptAESGCM(sealedBox, key)
    }

    // ── AES-256-GCM with Additional Authenticated Data (AAD) ──

    /**
     * Encrypt using AES-256-GCM with Additional Authenticated Data.
     *
     * Output format: nonce (12 bytes) + ciphertext + tag (16 bytes)
     */
    fun encryptAESGCMWithAAD(plaintext: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == KEY_SIZE) { "Key must be $KEY_SIZE bytes for AES-256" }

        val nonce = ByteArray(GCM_NONCE_LENGTH)
        SecureRandom().nextBytes(nonce)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)

        // The AAD must be supplied before doFinal. The decrypt side must pass the identical bytes,
        // or tag verification fails.
        cipher.updateAAD(aad)

        val ciphertextWithTag = cipher.doFinal(plaintext)
        return nonce + ciphertextWithTag
    }

    /**
     * Decrypt using AES-256-GCM with Additional Authenticated Data.
     *
     * Input format: nonce (12 bytes) + ciphertext + tag (16 bytes)
     */
    fun decryptAESGCMWithAAD(sealedBox: ByteArray, key: ByteArray, aad: ByteArray): ByteArray {
        require(key.size == KEY_SIZE) { "Key must be $KEY_SIZE bytes for AES-256" }
        // This applies the same 28-byte lower bound as decryptAESGCM, so an empty plaintext cannot
        // be decrypted here either.
        require(sealedBox.size > GCM_NONCE_LENGTH + 16) { "Sealed box too short" }

        val nonce = sealedBox.sliceArray(0 until GCM_NONCE_LENGTH)
        val ciphertextWithTag = sealedBox.sliceArray(GCM_NONCE_LENGTH until sealedBox.size)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(key, "AES")
        val gcmSpec = GCMParameterSpec(GCM_TAG_LENGTH, nonce)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, gcmSpec)

        // This must be the same AAD that was used at encryption, added before doFinal, or
        // decryption throws.
        cipher.updateAAD(aad)

        return cipher.doFinal(ciphertextWithTag)
    }

    // ── High-Level Message Encryption/Decryption ──

    /**
     * Encrypt a message for a recipient using their public key.
     *
     * 1. Derive shared secret via X25519 ECDH
     * 2. Encrypt with shared secret using AES-256-GCM
     */
    fun encryptMessage(plaintext: ByteArray, recipientPublicKeyBase64: String): ByteArray {
        // Derive shared secret
        val sharedSecret = deriveSharedSecret(recipientPublicKeyBase64)

        // Derive encryption key using HKDF
        val symmetricKey = hkdfDerive(sharedSecret, ByteArray(0), ByteArray(0), 32)

        // Encrypt with AES-GCM
        return encryptAESGCM(plaintext, symmetricKey)
    }

    /**
     * Encrypt a string message for a recipient using their public key.
     */
    fun encryptMessage(message: String, recipientPublicKeyBase64: String): ByteArray {
        return encryptMessage(message.toByteArray(Charsets.UTF_8), recipientPublicKeyBase64)
    }

    /**
     * Decrypt a message from a sender using their public key.
     *
     * 1. Derive shared secret via X25519 ECDH
     * 2. Decrypt with shared secret using AES-256-GCM
     */
    fun decryptMessage(sealedBox: ByteArray, senderPublicKeyBase64: String): ByteArray {
        // Derive shared secret
        val sharedSecret = deriveSharedSecret(senderPublicKeyBase64)

        // Derive decryption key using HKDF
        val symmetricKey = hkdfDerive(sharedSecret, ByteArray(0), ByteArray(0), 32)

        // Decrypt with AES-GCM
        return decryptAESGCM(sealedBox, symmetricKey)
    }

    // ── Voice Call Signaling Encryption ──

    /**
     * Encrypt voice call signaling data using X25519 + HKDF.
     * Derives a symmetric key from the shared secret with the app-specific salt.
     */
    fun encryptCallSignal(plaintext: ByteArray, recipientPublicKeyBase64: String): ByteArray {
        // This uses a different salt and info from encryptMessage, so signaling keys never equal
        // message keys for the same pair of identities.
        val sharedSecret = deriveSharedSecret(recipientPublicKeyBase64)
        // This salt and info must match on both ends. Any change produces a different key, and
        // calls between old and new peers will fail to decrypt.
        val salt = "OSHI-VoiceCall-v1".toByteArray(Charsets.UTF_8)
        val info = "signaling".toByteArray(Charsets.UTF_8)
        val symmetricKey = hkdfDerive(sharedSecret, salt, info, 32)
        return encryptAESGCM(plaintext, symmetricKey)
    }

    /**
     * Decrypt voice call signaling data from a sender.
     */
    fun decryptCallSignal(sealedBox: ByteArray, senderPublicKeyBase64: String): ByteArray {
        val sharedSecret = deriveSharedSecret(senderPublicKeyBase64)
        // These must equal the values used in encryptCallSignal, or the tag check fails.
        val salt = "OSHI-VoiceCall-v1".toByteArray(Charsets.UTF_8)
        val info = "signaling".toByteArray(Charsets.UTF_8)
        val symmetricKey = hkdfDerive(sharedSecret, salt, info, 32)
        return decryptAESGCM(sealedBox, symmetricKey)
    }

    /**
     * Decrypt a message and return as string.
     */
    fun decryptMessageToString(sealedBox: ByteArray, senderPublicKeyBase64: String): String {
        val plaintext = decryptMessage(sealedBox, senderPublicKeyBase64)
        return String(plaintext, Charsets.UTF_8)
    }

    // ── Ed25519 Signing ──

    /**
     * Sign data using the Ed25519 signing key.
     */
    fun sign(data: ByteArray): ByteArray {
        // Signing needs keys from generateKeyPair or setSigningKeyPair. setKeyPair alone does not
        // provide them.
        val key = signingPrivateKey ?: throw IllegalStateException("No signing key available")
        val signer = Ed25519Signer()
        signer.init(true, key)
        signer.update(data, 0, data.size)
        return signer.generateSignature()
    }

    /**
     * Verify a signature using an Ed25519 public key.
     */
    fun verify(data: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        require(publicKey.size == KEY_SIZE) { "Public key must be $KEY_SIZE bytes" }
        val pubKeyParams = Ed25519PublicKeyParameters(publicKey, 0)
        val verifier = Ed25519Signer()
        verifier.init(false, pubKeyParams)
        verifier.update(data, 0, data.size)
        // This returns false for a bad signature rather than throwing. A key of the wrong length
        // throws at the require check instead.
        return verifier.verifySignature(signature)
    }

    /**
     * Get the Ed25519 signing public key.
     */
    fun getSigningPublicKey(): ByteArray {
        return signingPublicKey?.encoded ?: throw IllegalStateException("No signing key available")
    }

    /**
     * Export the Ed25519 signing private key bytes.
     */
    fun exportSigningPrivateKey(): ByteArray {
        return signingPrivateKey?.encoded ?: throw IllegalStateException("No signing key available")
    }

    // ── Utility Methods ──

    /**
     * Generate a random 32-byte symmetric key (for AES-256)
     */
    fun generateSymmetricKey(): ByteArray {
        val key = ByteArray(32)
        SecureRandom().nextBytes(key)
        return key
    }

    /**
     * SHA-256 hash of data.
     */
    fun sha256(data: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        return digest.digest(data)
    }

    /**
     * Generate a safety number for two parties' public keys.
     * Sorts keys lexicographically before hashing so both devices produce the same result.
     * Format: Six groups of 5 digits each (e.g., "12345 67890 11223 ...")
     */
    fun generateSafetyNumber(myPublicKey: String, theirPublicKey: String): String {
        // Sort keys so both devices produce the same safety number
        val combined = if (myPublicKey < theirPublicKey) {
            myPublicKey + theirPublicKey
        } else {
            theirPublicKey + myPublicKey
        }

        val hash = sha256(combined.toByteArray(Charsets.UTF_8))

        // Convert to six groups of 5 digits
        val result = StringBuilder()
        for (i in 0 until 6) {
            // Each segment is built from two hash bytes, giving a value from 0 to 65535, so taking
            // it modulo 100000 never changes it. The first digit of every group is therefore 0 to
            // 6. For example, bytes 0x12 and 0x34 give 18 * 256 + 52 = 4660, which prints as
            // "04660". Only the first 12 of the 32 hash bytes are used.
            val segment = ((hash[i * 2].toInt() and 0xFF) * 256 +
                    (hash[i * 2 + 1].toInt() and 0xFF)) % 100000
            result.append(String.format("%05d", segment))
            if (i < 5) result.append(" ")
        }

        return result.toString()
    }

    /**
     * Check if a key pair exists.
     */
    fun hasKeyPair(): Boolean = privateKeyParams != null && publicKeyParams != null
}
