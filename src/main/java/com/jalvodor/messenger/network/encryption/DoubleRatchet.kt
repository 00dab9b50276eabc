/*
 * Derives a fresh key for every message of one conversation and evolves those keys as messages go
 * back and forth. Both sides start from the agreement of their identity keys. The initiator can
 * encrypt at once. The responder's sending chain stays empty until decrypt steps the DH ratchet on
 * the first message. encrypt and decrypt both change the caller's RatchetSession in place. decrypt
 * does all its work on a JSON copy and writes the fields back only after the ciphertext has been
 * authenticated, so a failed message leaves the session untouched.
 */
package com.jalvodor.messenger.network.encryption

import android.util.Base64
import java.nio.ByteBuffer
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.inject.Singleton

/**
 * Double Ratchet (Signal specification) over X25519, HKDF-SHA256, HMAC-SHA256 chain keys and
 * AES-256-GCM, using CryptoManager's primitives and the iOS-compatible message format.
 *
 * The initial secret is the X25519 agreement of the two identity keys; the responder's first
 * ratchet key is its identity key. A session's state lives in [RatchetSession], which the caller
 * persists (RatchetSession.toJSON) between messages.
 */
@Singleton
class DoubleRatchet(private val cryptoManager: CryptoManager) {

    companion object {
        /**
         * Limit on how many keys skipMessageKeys derives ahead in one call. For example, with
         * receivingMessageNumber 5 and until 1006 the gap is 1001, so the require throws
         * IllegalArgumentException and the session keeps its old state.
         */
        private const val MAX_SKIP = 1000
        /**
         * HKDF info for every root derivation. Both sides must use identical bytes or their chains
         * diverge.
         */
        private val ROOT_INFO = "OSHI-Ratchet-Root".toByteArray(Charsets.UTF_8)
        /**
         * MESSAGE_KEY_SEED and CHAIN_KEY_SEED are the HMAC inputs that separate the message key
         * from the next chain key under the same chain key.
         */
        private const val MESSAGE_KEY_SEED: Byte = 0x01
        private const val CHAIN_KEY_SEED: Byte = 0x02
    }

    /**
     * Start a session as the side that sends first, towards [theirPublicKeyBase64] (the peer's
     * identity key).
     */
    fun initializeAsInitiator(sessionId: String, theirPublicKeyBase64: String): RatchetSession {
        // These encoded bytes serve three purposes: the identity agreement, the first DH step, and
        // the stored peer ratchet key that decrypt compares against incoming headers.
        val theirKey = cryptoManager.importPublicKey(theirPublicKeyBase64).encoded
        // This agreement matches the root key the responder starts with.
        val sharedSecret = cryptoManager.deriveSharedSecret(theirKey)
        val (ourPrivate, ourPublic) = cryptoManager.generateEphemeralKeyPair()
        // The first DH step uses the peer's identity key as its ratchet key. The responder reaches
        // the same output with its identity private key once it sees ourPublic in our first
        // header. The receiving chain stays empty until the peer answers with a new ratchet key.
        val (rootKey, sendingChainKey) = kdfRoot(sharedSecret, cryptoManager.deriveSharedSecretWithKeys(ourPrivate, theirKey))
        return RatchetSession(
            rootKey = rootKey,
            sendingChainKey = sendingChainKey,
            receivingChainKey = ByteArray(0),
            ourRatchetPrivateKey = ourPrivate,
            ourRatchetPublicKey = ourPublic,
            theirRatchetPublicKey = theirKey,
            sessionId = sessionId,
            isInitiator = true
        )
    }

    /**
     * Start a session as the side that receives first, from [theirPublicKeyBase64] (the peer's
     * identity key); it can send once the first message has been decrypted.
     */
    fun initializeAsResponder(sessionId: String, theirPublicKeyBase64: String): RatchetSession {
        // theirRatchetPublicKey is null, so the first incoming header never matches it and decrypt
        // always runs dhRatchet. That step uses the identity private key as the current ratchet
        // key.
        return RatchetSession(
            rootKey = cryptoManager.deriveSharedSecret(theirPublicKeyBase64),
            sendingChainKey = ByteArray(0),
            receivingChainKey = ByteArray(0),
            ourRatchetPrivateKey = cryptoManager.exportPrivateKeyBytes(),
            ourRatchetPublicKey = cryptoManager.getPublicKey(),
            theirRatchetPublicKey = null,
            sessionId = sessionId,
            isInitiator = false
        )
    }

    /** Encrypt [plaintext] with the next sending message key, advancing the sending chain. */
    fun encrypt(session: RatchetSession, plaintext: ByteArray): IOSRatchetMessage {
        // A responder that has not yet decrypted anything has an empty sending chain, so this
        // check throws IllegalStateException.
        check(session.sendingChainKey.isNotEmpty()) { "Session ${session.sessionId} has not received its first message yet" }
        val (chainKey, messageKey) = kdfChain(session.sendingChainKey)
        val header = IOSRatchetHeader(
            publicKey = session.ourRatchetPublicKey,
            messageNumber = session.sendingMessageNumber,
            previousChainLength = session.previousSendingChainLength,
            isDHRatchet = session.sendingMessageNumber == 0,
            timestamp = System.currentTimeMillis() / 1000.0,
            sessionVersion = session.sessionVersion,
            sessionId = session.sessionId
        )
        // The chain advances before the ciphertext is built, so a message key is never used twice.
        // The next encrypt gets number n+1.
        session.sendingChainKey = chainKey
        session.sendingMessageNumber++
        return IOSRatchetMessage(header, cryptoManager.encryptAESGCMWithAAD(plaintext, messageKey, associatedData(header)))
    }

    /**
     * Decrypt [message], stepping the DH ratchet when it carries a new ratchet key and keeping
     * keys of skipped messages for later. The session is left unchanged if decryption fails.
     */
    fun decrypt(session: RatchetSession, message: IOSRatchetMessage): ByteArray {
        val header = message.header
        // This check throws before any state is copied or changed.
        require(header.sessionId == session.sessionId) { "Message for session ${header.sessionId}, not ${session.sessionId}" }
        val work = RatchetSession.fromJSON(session.toJSON())

        // This branch is a late message whose key was stored earlier. The key is removed from the
        // copy, so the removal persists only if decryption succeeds.
        val plaintext = work.skippedMessageKeys.remove(skippedKeyId(header.publicKey, header.messageNumber))
            ?.let { cryptoManager.decryptAESGCMWithAAD(message.ciphertext, it, associatedData(header)) }
            ?: run {
                // A new ratchet key starts a new peer chain. Example: we received 0..2 on the old
                // chain and the header's previousChainLength is 5. Keys 3 and 4 are stored under
                // the old key, and then the ratchet steps.
                if (!header.publicKey.contentEquals(work.theirRatchetPublicKey)) {
                    skipMessageKeys(work, header.previousChainLength)
                    dhRatchet(work, header.publicKey)
                }
                // Example: on a fresh chain with messageNumber 2, keys 0 and 1 are stored and key
                // 2 decrypts this message.
                skipMessageKeys(work, header.messageNumber)
                val (chainKey, messageKey) = kdfChain(work.receivingChainKey)
                work.receivingChainKey = chainKey
                work.receivingMessageNumber++
                cryptoManager.decryptAESGCMWithAAD(message.ciphertext, messageKey, associatedData(header))
            }

        // Fields are copied back one by one. sessionId, isInitiator and sessionVersion are never
        // changed by decrypt.
        session.rootKey = work.rootKey
        session.sendingChainKey = work.sendingChainKey
        session.receivingChainKey = work.receivingChainKey
        session.sendingMessageNumber = work.sendingMessageNumber
        session.receivingMessageNumber = work.receivingMessageNumber
        session.previousSendingChainLength = work.previousSendingChainLength
        session.ourRatchetPrivateKey = work.ourRatchetPrivateKey
        session.ourRatchetPublicKey = work.ourRatchetPublicKey
        session.theirRatchetPublicKey = work.theirRatchetPublicKey
        session.skippedMessageKeys.clear()
        session.skippedMessageKeys.putAll(work.skippedMessageKeys)
        return plaintext
    }

    /**
     * Performs two root steps. The first derives the receiving chain from our current private key
     * and their new key. The second derives the sending chain from a freshly generated pair. The
     * peer mirrors this when it sees ourPublic.
     */
    private fun dhRatchet(session: RatchetSession, theirRatchetPublicKey: ByteArray) {
        // Example: if we had sent 4 messages on the old chain, our next headers carry
        // previousChainLength 4.
        session.previousSendingChainLength = session.sendingMessageNumber
        session.sendingMessageNumber = 0
        session.receivingMessageNumber = 0
        session.theirRatchetPublicKey = theirRatchetPublicKey
        // This step must use the old private key, because the peer combined its new key with the
        // public half of that key.
        val (rootKey, receivingChainKey) = kdfRoot(session.rootKey,
            cryptoManager.deriveSharedSecretWithKeys(session.ourRatchetPrivateKey, theirRatchetPublicKey))
        session.receivingChainKey = receivingChainKey
        val (ourPrivate, ourPublic) = cryptoManager.generateEphemeralKeyPair()
        session.ourRatchetPrivateKey = ourPrivate
        session.ourRatchetPublicKey = ourPublic
        // The second step chains from the intermediate root, not from session.rootKey.
        val (nextRootKey, sendingChainKey) = kdfRoot(rootKey,
            cryptoManager.deriveSharedSecretWithKeys(ourPrivate, theirRatchetPublicKey))
        session.rootKey = nextRootKey
        session.sendingChainKey = sendingChainKey
    }

    /** Keep the keys of the current receiving chain's messages before [until] for late arrivals. */
    private fun skipMessageKeys(session: RatchetSession, until: Int) {
        // Nothing is stored before a peer ratchet key or a receiving chain exists, such as at an
        // initiator's first reply.
        val theirKey = session.theirRatchetPublicKey ?: return
        if (session.receivingChainKey.isEmpty()) return
        // The gap is checked before the loop. A zero or negative gap passes this check and the
        // loop does not run.
        require(until - session.receivingMessageNumber <= MAX_SKIP) { "Too many skipped messages" }
        while (session.receivingMessageNumber < until) {
            val (chainKey, messageKey) = kdfChain(session.receivingChainKey)
            // Keys are indexed by the peer ratchet key and the message number, so equal numbers
            // from different chains do not collide.
            session.skippedMessageKeys[skippedKeyId(theirKey, session.receivingMessageNumber)] = messageKey
            session.receivingChainKey = chainKey
            session.receivingMessageNumber++
        }
    }

    /**
     * The ID is the key's Base64 followed by ":" and the number, for example "<key>:3". Storage
     * uses the stored peer key and lookup uses header.publicKey, so both must encode identical
     * bytes.
     */
    private fun skippedKeyId(ratchetPublicKey: ByteArray, messageNumber: Int) =
        Base64.encodeToString(ratchetPublicKey, Base64.NO_WRAP) + ":" + messageNumber

    /** KDF_RK: HKDF over the DH output salted with the root key → (new root key, chain key). */
    private fun kdfRoot(rootKey: ByteArray, dhOutput: ByteArray): Pair<ByteArray, ByteArray> {
        val out = cryptoManager.hkdfDerive(dhOutput, rootKey, ROOT_INFO, 64)
        // Of the 64 derived bytes, bytes 0 to 31 become the next root key and bytes 32 to 63
        // become the chain key.
        return out.copyOfRange(0, 32) to out.copyOfRange(32, 64)
    }

    /** KDF_CK: HMAC of the chain key → (next chain key, message key). */
    private fun kdfChain(chainKey: ByteArray): Pair<ByteArray, ByteArray> {
        // A new Mac is created per call. doFinal resets the Mac under the same key, so both
        // outputs are HMACs of the chain key over the different one-byte seeds.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(chainKey, "HmacSHA256"))
        val messageKey = mac.doFinal(byteArrayOf(MESSAGE_KEY_SEED))
        val nextChainKey = mac.doFinal(byteArrayOf(CHAIN_KEY_SEED))
        return nextChainKey to messageKey
    }

    /** The header fields a message is bound to: ratchet key, numbers and session. */
    private fun associatedData(header: IOSRatchetHeader): ByteArray {
        val sessionId = header.sessionId.toByteArray(Charsets.UTF_8)
        // The layout is the key bytes, then two big-endian 4-byte ints (the 8), then the UTF-8
        // session ID. For example, a 32-byte key with session "abc" gives 43 bytes.
        return ByteBuffer.allocate(header.publicKey.size + 8 + sessionId.size)
            .put(header.publicKey)
            .putInt(header.messageNumber)
            .putInt(header.previousChainLength)
            .put(sessionId)
            .array()
    }
}
