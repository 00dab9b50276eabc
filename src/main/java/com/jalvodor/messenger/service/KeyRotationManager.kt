/*
 * Runs this device's X25519 key rotation and answers other devices' rotations, using prefixed JSON
 * control messages that CryptoManager encrypts and VPSClient sends. initiateKeyRotation makes a
 * new key pair, stores it in a pending map keyed by the new public key, saves that map, and sends
 * a notify message to each listed contact. Contacts reply with confirm messages, which
 * handleKeyRotationNotify routes to handleRotationConfirm. When the confirmations reach the
 * notified count, completeRotation gives the pair to CryptoManager, records the rotation time,
 * sends complete messages, drops the pending entry and runs the registered callbacks. Pending
 * rotations and the last rotation time live in the key_rotation SharedPreferences file, which init
 * reads first.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manager for periodic X25519 key rotation.
 *
 * 1. Generate new key pair
 * 2. Notify all contacts of the new key
 * 3. Contacts confirm
 * 4. Once all contacts have confirmed, the new key pair is applied and contacts are told the rotation is complete
 */
@Singleton
class KeyRotationManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    /**
     * Constants shared by the sender and receiver sides of the protocol; both sides must use the
     * same prefix for control messages to be recognised.
     */
    companion object {
        private const val TAG = "KeyRotationManager"
        /**
         * Threshold in whole days, compared against the stored last_rotation_time.
         */
        private const val ROTATION_INTERVAL_DAYS = 30
        /**
         * Prepended to every notify, confirm and complete payload, and stripped before JSON
         * parsing; messages without it are ignored by handleKeyRotationNotify.
         */
        private const val KEY_ROTATION_PREFIX = "🔑KEY_ROTATION🔑"

        // Maximum number of pending rotations
        private const val MAX_PENDING_ROTATIONS = 5
    }

    /**
     * Background work runs on the IO dispatcher. The SupervisorJob keeps one failed launch from
     * cancelling the others, and cleanup cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds last_rotation_time, pending_rotations (a JSON object) and contact_rotations (a string
     * set).
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("key_rotation", Context.MODE_PRIVATE)

    // Rotation status for UI
    private val _rotationStatus = MutableStateFlow<RotationStatus>(RotationStatus.Idle)
    /**
     * Read-only view for the UI. It moves through InProgress, then WaitingForConfirmations, then
     * Completed or Failed, and cancelRotation resets it to Idle.
     */
    val rotationStatus: StateFlow<RotationStatus> = _rotationStatus.asStateFlow()

    // Pending rotations (keys we've generated but contacts haven't acknowledged)
    private val _pendingRotations = MutableStateFlow<Map<String, PendingKeyRotation>>(emptyMap())
    /**
     * Map from new public key to its PendingKeyRotation. Every writer builds a fresh map and
     * reassigns it instead of editing the current one, then calls savePendingRotations so disk
     * matches memory.
     */
    val pendingRotations: StateFlow<Map<String, PendingKeyRotation>> = _pendingRotations.asStateFlow()

    // Listeners for rotation events
    private val rotationCallbacks = mutableListOf<(oldKey: String, newKey: String) -> Unit>()

    /**
     * Loading runs before the schedule check so that pending rotations are already in memory when
     * the status is first set.
     */
    init {
        loadPendingRotations()
        checkRotationNeeded()
    }

    /**
     * Check if key rotation is needed based on schedule.
     */
    fun isRotationNeeded(): Boolean {
        // A missing timestamp defaults to 0, so the elapsed days are counted from the epoch and a
        // device that has never rotated always gets true.
        val lastRotation = prefs.getLong("last_rotation_time", 0)
        // Whole days, using integer division by 86,400,000 ms; for example, 45.7 days elapsed
        // gives 45, which is at least 30, so the result is true.
        val daysSinceRotation = (System.currentTimeMillis() - lastRotation) / (1000 * 60 * 60 * 24)
        return daysSinceRotation >= ROTATION_INTERVAL_DAYS
    }

    /**
     * Get days until next rotation is recommended.
     */
    fun getDaysUntilRotation(): Int {
        // Here a missing timestamp defaults to now, so a device that has never rotated reports the
        // full 30 days.
        val lastRotation = prefs.getLong("last_rotation_time", System.currentTimeMillis())
        val daysSinceRotation = ((System.currentTimeMillis() - lastRotation) / (1000 * 60 * 60 * 24)).toInt()
        // Clamped at 0. For example, 12 days elapsed gives 18, and 40 days gives -10, which is
        // returned as 0.
        return maxOf(0, ROTATION_INTERVAL_DAYS - daysSinceRotation)
    }

    /**
     * Initiate key rotation with all known contacts.
     *
     * @param contactPublicKeys List of contact public keys to notify
     */
    fun initiateKeyRotation(contactPublicKeys: List<String>) {
        // The guard reads the status before the coroutine sets InProgress, so it only blocks once
        // an earlier launch has begun running.
        if (_rotationStatus.value == RotationStatus.InProgress) {
            Log.w(TAG, "Key rotation already in progress")
            return
        }

        scope.launch {
            _rotationStatus.value = RotationStatus.InProgress

            try {
                // Get current public key (will become old key)
                val oldPublicKey = cryptoManager.getPublicKeyString()

                // Generate new key pair
                val newKeyPair = generateNewKeyPair()
                // The new public key becomes the key of the pending-map entry and is echoed back
                // in every confirm and complete message for this rotation.
                val newPublicKey = newKeyPair.publicKeyString

                // Only the first 16 characters of each Base64 key are logged.
                Log.d(TAG, "Initiating key rotation: ${oldPublicKey.take(16)}... -> ${newPublicKey.take(16)}...")

                // Save pending rotation
                val pendingRotation = PendingKeyRotation(
                    oldPublicKey = oldPublicKey,
                    newPublicKey = newPublicKey,
                    newPrivateKey = newKeyPair.privateKeyBytes,
                    initiatedAt = System.currentTimeMillis(),
                    notifiedContacts = contactPublicKeys.toMutableList(),
                    confirmedContacts = mutableListOf()
                )

                // The pending entry is stored and saved before any notify is sent, so a confirm
                // that comes back quickly always finds it in handleRotationConfirm.
                val currentPending = _pendingRotations.value.toMutableMap()
                currentPending[newPublicKey] = pendingRotation
                _pendingRotations.value = currentPending
                savePendingRotations()

                // Starts at 0 confirmed out of the contact count. With an empty list nothing is
                // sent and the status stays at 0 of 0.
                _rotationStatus.value = RotationStatus.WaitingForConfirmations(
                    contactPublicKeys.size,
                    0
                )

                // Send rotation notification to each contact, once the pending rotation is there
                // for their confirmations
                notifyContactsOfRotation(contactPublicKeys, oldPublicKey, newPublicKey)

            } catch (e: Exception) {
                // Any exception from reading the current key or generating the pair ends up here.
                // Per-contact send failures are caught inside notifyContactsOfRotation and never
                // reach this block.
                Log.e(TAG, "Key rotation failed: ${e.message}")
                _rotationStatus.value = RotationStatus.Failed(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Handle incoming key rotation notification from a contact.
     */
    fun handleKeyRotationNotification(content: String, senderPublicKey: String) {
        // Messages without the prefix return silently, so this can be called on every incoming
        // message.
        if (!content.startsWith(KEY_ROTATION_PREFIX)) return

        try {
            val jsonStr = content.removePrefix(KEY_ROTATION_PREFIX)
            val json = JSONObject(jsonStr)

            // getString throws if action is missing, and the catch below only logs it. An unknown
            // action matches no branch and does nothing.
            val action = json.getString("action")

            when (action) {
                "notify" -> handleRotationNotify(json, senderPublicKey)
                "confirm" -> handleRotationConfirm(json, senderPublicKey)
                "complete" -> handleRotationComplete(json, senderPublicKey)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse key rotation: ${e.message}")
        }
    }

    /**
     * Complete the rotation after all contacts have confirmed.
     */
    fun completeRotation(newPublicKey: String) {
        // Unknown keys return at once, which also covers a rotation that cancelRotation has
        // already removed.
        val pending = _pendingRotations.value[newPublicKey] ?: return

        scope.launch {
            // Steps run in order: apply the key, record the time, send completion messages, remove
            // the pending entry, run the callbacks, set Completed. If applyNewKeyPair throws, the
            // later steps are skipped, the pending entry stays, and the status becomes Failed.
            try {
                // Apply the new key pair
                cryptoManager.applyNewKeyPair(pending.newPublicKey, pending.newPrivateKey)

                // Update last rotation time
                prefs.edit().putLong("last_rotation_time", System.currentTimeMillis()).apply()

                // Notify contacts of completion
                notifyContactsOfCompletion(pending.notifiedContacts, pending.oldPublicKey, newPublicKey)

                // Remove from pending
                val currentPending = _pendingRotations.value.toMutableMap()
                // Removing the entry after the completion messages means the entry still exists if
                // sending is interrupted partway.
                currentPending.remove(newPublicKey)
                _pendingRotations.value = currentPending
                savePendingRotations()

                // Notify listeners
                for (callback in rotationCallbacks) {
                    // Callbacks run on the IO dispatcher thread with this device's old and new
                    // keys.
                    callback(pending.oldPublicKey, newPublicKey)
                }

                _rotationStatus.value = RotationStatus.Completed
                Log.d(TAG, "Key rotation completed successfully")

            } catch (e: Exception) {
                Log.e(TAG, "Failed to complete rotation: ${e.message}")
                _rotationStatus.value = RotationStatus.Failed(e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Cancel a pending rotation.
     */
    fun cancelRotation(newPublicKey: String) {
        // Removing an absent key leaves the map unchanged, but the map is still saved and the
        // status is still set to Idle.
        val currentPending = _pendingRotations.value.toMutableMap()
        currentPending.remove(newPublicKey)
        _pendingRotations.value = currentPending
        savePendingRotations()

        _rotationStatus.value = RotationStatus.Idle
    }

    /**
     * Register a callback for rotation completion.
     */
    fun addRotationCallback(callback: (oldKey: String, newKey: String) -> Unit) {
        // The same list serves this device's own completed rotations and contacts' completions,
        // with the same signature.
        rotationCallbacks.add(callback)
    }

    // Private helpers

    private fun generateNewKeyPair(): KeyPairData {
        // BouncyCastle X25519 keys are 32 bytes each, and SecureRandom supplies the randomness.
        val keyPairGenerator = X25519KeyPairGenerator()
        val keyGenParams = X25519KeyGenerationParameters(SecureRandom())
        keyPairGenerator.init(keyGenParams)

        val keyPair = keyPairGenerator.generateKeyPair()
        val privateKey = keyPair.private as X25519PrivateKeyParameters
        val publicKey = keyPair.public as X25519PublicKeyParameters

        // The public key is Base64 without line breaks, which is 44 characters for 32 bytes. The
        // private key stays as raw bytes until savePendingRotations encodes it.
        return KeyPairData(
            publicKeyString = Base64.encodeToString(publicKey.encoded, Base64.NO_WRAP),
            privateKeyBytes = privateKey.encoded
        )
    }

    private suspend fun notifyContactsOfRotation(
        contacts: List<String>,
        oldKey: String,
        newKey: String
    ) {
        // One payload is built and reused for every contact, so all of them receive the same
        // timestamp.
        val notification = JSONObject().apply {
            put("action", "notify")
            put("oldPublicKey", oldKey)
            put("newPublicKey", newKey)
            put("timestamp", System.currentTimeMillis())
        }

        val content = KEY_ROTATION_PREFIX + notification.toString()

        // Each contact is encrypted and sent separately, so one failure is logged and the loop
        // moves on to the next contact.
        for (contactKey in contacts) {
            try {
                val encrypted = cryptoManager.encryptMessage(content, contactKey)
                vpsClient.sendMessage(contactKey, encrypted)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to notify contact: ${e.message}")
            }
        }
    }

    private fun handleRotationNotify(json: JSONObject, senderPublicKey: String) {
        // The value is discarded, but getString still throws if oldPublicKey is missing, so such a
        // notify is dropped by the caller's catch before anything is stored or confirmed.
        json.getString("oldPublicKey")
        val newKey = json.getString("newPublicKey")

        Log.d(TAG, "Contact $senderPublicKey is rotating key to $newKey")

        // Remember the contact's announced key as "sender:newKey"
        val contactRotations = prefs.getStringSet("contact_rotations", mutableSetOf())?.toMutableSet()
            ?: mutableSetOf()
        // Entries use the form sender:newKey in a set, so a repeated notify adds no duplicate
        // entry.
        contactRotations.add("$senderPublicKey:$newKey")
        // A copy of the set is edited, because the set returned by getStringSet must not be
        // modified in place.
        prefs.edit().putStringSet("contact_rotations", contactRotations).apply()

        // Send confirmation
        scope.launch {
            // Sent asynchronously. Exceptions from encrypting or sending are not caught inside
            // sendRotationConfirmation.
            sendRotationConfirmation(senderPublicKey, newKey)
        }
    }

    private suspend fun sendRotationConfirmation(contactKey: String, newKey: String) {
        val confirmation = JSONObject().apply {
            put("action", "confirm")
            // Only the new key is echoed back, and the initiator uses it to find the pending
            // entry.
            put("newPublicKey", newKey)
        }

        val content = KEY_ROTATION_PREFIX + confirmation.toString()
        val encrypted = cryptoManager.encryptMessage(content, contactKey)

        vpsClient.sendMessage(contactKey, encrypted)
    }

    private fun handleRotationConfirm(json: JSONObject, senderPublicKey: String) {
        val newKey = json.getString("newPublicKey")
        // Confirms for keys with no pending entry, such as cancelled or completed rotations, are
        // ignored.
        val pending = _pendingRotations.value[newKey] ?: return

        // A repeated confirm from the same sender is ignored, so each sender counts once.
        if (!pending.confirmedContacts.contains(senderPublicKey)) {
            pending.confirmedContacts.add(senderPublicKey)

            val currentPending = _pendingRotations.value.toMutableMap()
            currentPending[newKey] = pending
            _pendingRotations.value = currentPending
            savePendingRotations()

            // Update status
            _rotationStatus.value = RotationStatus.WaitingForConfirmations(
                pending.notifiedContacts.size,
                pending.confirmedContacts.size
            )

            Log.d(TAG, "Received confirmation from $senderPublicKey (${pending.confirmedContacts.size}/${pending.notifiedContacts.size})")

            // Check if all contacts have confirmed
            if (pending.confirmedContacts.size >= pending.notifiedContacts.size) {
                completeRotation(newKey)
            }
        }
    }

    private suspend fun notifyContactsOfCompletion(
        contacts: List<String>,
        oldKey: String,
        newKey: String
    ) {
        // The old key is included so that the receiving side can pass both keys to its callbacks
        // in handleRotationComplete.
        val completion = JSONObject().apply {
            put("action", "complete")
            put("oldPublicKey", oldKey)
            put("newPublicKey", newKey)
        }

        val content = KEY_ROTATION_PREFIX + completion.toString()

        // As with notify, a failed send for one contact is logged and the remaining contacts still
        // get the message.
        for (contactKey in contacts) {
            try {
                val encrypted = cryptoManager.encryptMessage(content, contactKey)
                vpsClient.sendMessage(contactKey, encrypted)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to notify completion: ${e.message}")
            }
        }
    }

    private fun handleRotationComplete(json: JSONObject, senderPublicKey: String) {
        // Both fields are required, and getString throws if either is missing, so no callback
        // runs.
        val oldKey = json.getString("oldPublicKey")
        val newKey = json.getString("newPublicKey")

        Log.d(TAG, "Contact $senderPublicKey completed key rotation")

        // Notify callbacks
        for (callback in rotationCallbacks) {
            // Callbacks get the contact's keys as sent in the message; senderPublicKey is only
            // logged here.
            callback(oldKey, newKey)
        }
    }

    private fun checkRotationNeeded() {
        // Runs in the background. When a rotation is due, getDaysUntilRotation normally gives 0,
        // and only a device that has never rotated gives 30.
        scope.launch {
            if (isRotationNeeded()) {
                _rotationStatus.value = RotationStatus.RotationRecommended(getDaysUntilRotation())
            }
        }
    }

    private fun loadPendingRotations() {
        try {
            // With nothing saved, the method returns and the map stays empty.
            val pendingJson = prefs.getString("pending_rotations", null) ?: return
            val json = JSONObject(pendingJson)

            val rotations = mutableMapOf<String, PendingKeyRotation>()

            // Each top-level key is a new public key, and each value repeats the fields written by
            // savePendingRotations.
            json.keys().forEach { key ->
                val rotationJson = json.getJSONObject(key)
                rotations[key] = PendingKeyRotation(
                    oldPublicKey = rotationJson.getString("oldPublicKey"),
                    newPublicKey = rotationJson.getString("newPublicKey"),
                    newPrivateKey = Base64.decode(rotationJson.getString("newPrivateKey"), Base64.NO_WRAP),
                    initiatedAt = rotationJson.getLong("initiatedAt"),
                    notifiedContacts = rotationJson.getJSONArray("notifiedContacts").let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }.toMutableList()
                    },
                    confirmedContacts = rotationJson.getJSONArray("confirmedContacts").let { arr ->
                        (0 until arr.length()).map { arr.getString(it) }.toMutableList()
                    }
                )
            }

            _pendingRotations.value = rotations

        } catch (e: Exception) {
            // A single try covers the whole parse, so one bad entry leaves the in-memory map empty
            // while the saved string is kept as it is.
            Log.e(TAG, "Failed to load pending rotations: ${e.message}")
        }
    }

    private fun savePendingRotations() {
        try {
            val json = JSONObject()

            // Writes the whole current map, so an empty map saves an empty JSON object.
            for ((key, rotation) in _pendingRotations.value) {
                json.put(key, JSONObject().apply {
                    put("oldPublicKey", rotation.oldPublicKey)
                    put("newPublicKey", rotation.newPublicKey)
                    // The private key is Base64-encoded with NO_WRAP, the same mode that
                    // loadPendingRotations decodes with.
                    put("newPrivateKey", Base64.encodeToString(rotation.newPrivateKey, Base64.NO_WRAP))
                    put("initiatedAt", rotation.initiatedAt)
                    put("notifiedContacts", JSONArray(rotation.notifiedContacts))
                    put("confirmedContacts", JSONArray(rotation.confirmedContacts))
                })
            }

            // apply() writes asynchronously, so the method returns before the data reaches disk.
            prefs.edit().putString("pending_rotations", json.toString()).apply()

        } catch (e: Exception) {
            Log.e(TAG, "Failed to save pending rotations: ${e.message}")
        }
    }

    fun cleanup() {
        // After cancel, new launch calls on this scope do not run their bodies, and registered
        // callbacks are dropped.
        scope.cancel()
        rotationCallbacks.clear()
    }
}
