/*
 * Links this install with other devices of the same user and keeps queued messages, settings and
 * contacts in step with them, carrying every payload as ordinary message content sent through the
 * relay client. Incoming content goes to handleLinkRequest or handleSyncData, which strip a marker
 * prefix, parse the JSON and dispatch on its "action" or "type" field. Linking uses a six-digit
 * code: the device showing it checks incoming link_request messages against the stored code and
 * answers with link_accept, while the requesting device accepts only an accept that echoes its own
 * pending code. The linked-device list lives in a StateFlow, is saved as JSON in preferences after
 * each change and is reloaded at construction. Outgoing changes wait in locked in-memory queues
 * until syncWithLinkedDevices sends them, and all background work runs on one IO scope that
 * cleanup cancels.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.security.SecureRandom
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton, so every caller shares one linked-device list, one pair of outgoing queues and one
 * auto-sync loop.
 */
@Singleton
class MultiDeviceSyncManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    companion object {
        private const val TAG = "MultiDeviceSyncManager"
        /**
         * Marks content as sync data; handleSyncData returns at once for anything that does not
         * start with it.
         */
        private const val SYNC_PREFIX = "\uD83D\uDD04SYNC\uD83D\uDD04"
        /**
         * Marks content as link traffic; handleLinkRequest ignores anything without it.
         */
        private const val DEVICE_LINK_PREFIX = "\uD83D\uDD17LINK\uD83D\uDD17"
        /**
         * The loop waits this long after a round ends, so the real period is 30 s plus the time
         * the round took.
         */
        private const val SYNC_INTERVAL_MS = 30000L // 30 seconds
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; IO suits the
     * network and database work launched here.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Holds device_id, the pending link code and its expiry, and the linked_devices JSON array.
     */
    private val prefs = context.getSharedPreferences("multi_device", Context.MODE_PRIVATE)

    // State flows
    private val _linkedDevices = MutableStateFlow<List<LinkedDevice>>(emptyList())
    /**
     * Every write in this class assigns a new list instead of mutating the current one, so
     * collectors see each change.
     */
    val linkedDevices: StateFlow<List<LinkedDevice>> = _linkedDevices.asStateFlow()

    private val _syncStatus = MutableStateFlow<SyncStatus>(SyncStatus.Idle)
    /**
     * Becomes Syncing during an outgoing round, Error with a message on failure, and Idle after a
     * successful round or a handled incoming sync.
     */
    val syncStatus: StateFlow<SyncStatus> = _syncStatus.asStateFlow()

    private val _lastSyncTime = MutableStateFlow(0L)
    /**
     * Stays 0 until the first successful outgoing round or handled incoming sync.
     */
    val lastSyncTime: StateFlow<Long> = _lastSyncTime.asStateFlow()

    // Device identification
    private val deviceId: String by lazy {
        // The first read creates and stores a random UUID; later reads and restarts return the
        // stored value, so peers see a stable id.
        prefs.getString("device_id", null) ?: run {
            val newId = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", newId).apply()
            newId
        }
    }

    /**
     * The model string is not unique, so two devices of the same model share this name and only
     * deviceId tells them apart.
     */
    private val deviceName: String by lazy {
        Build.MODEL
    }

    // Expiry of an outgoing link request started on this device (0 when none)
    @Volatile
    private var pendingOutgoingLinkExpiry = 0L

    // The code of that request, which only the device showing it can send back in its accept
    @Volatile
    private var pendingOutgoingLinkCode: String? = null

    // Wrong codes received for the pending link code
    private var failedLinkAttempts = 0

    // Pending sync queue
    private val pendingMessages = mutableListOf<Message>()
    /**
     * Both queues are guarded by synchronizing on themselves, since queue calls and the sync loop
     * reach them from different threads; the map keeps only the latest value per key.
     */
    private val pendingSettings = mutableMapOf<String, Any>()

    init {
        // Restores saved links at construction, so the flows and the sender check in
        // handleSyncData work before any new link is made.
        loadLinkedDevices()
    }

    /**
     * Generate a short-lived code for linking a new device
     */
    fun generateLinkCode(): DeviceLinkCode {
        // nextInt(900000) yields 0..899999 and adding 100000 gives 100000..999999, always six
        // digits; a draw of 42 gives "100042".
        val code = (SecureRandom().nextInt(900000) + 100000).toString()
        // 300000 ms is five minutes.
        val expiry = System.currentTimeMillis() + 300000 // 5 minutes
        // A new code starts with a fresh allowance of five wrong attempts.
        failedLinkAttempts = 0

        // handleIncomingLinkRequest reads these keys; a later call overwrites any earlier pending
        // code.
        prefs.edit()
            .putString("pending_link_code", code)
            .putLong("pending_link_expiry", expiry)
            .apply()

        return DeviceLinkCode(
            code = code,
            expiresAt = expiry,
            deviceId = deviceId,
            deviceName = deviceName
        )
    }

    /**
     * Initiate device linking from a new device
     */
    fun linkDevice(code: String, callback: (Boolean, String) -> Unit) {
        // Runs on the IO scope, so the callback is invoked on a background thread and UI callers
        // must switch threads themselves.
        scope.launch {
            try {
                // Build link request
                val linkRequest = JSONObject().apply {
                    put("action", "link_request")
                    put("code", code)
                    put("deviceId", deviceId)
                    put("deviceName", deviceName)
                    put("publicKey", cryptoManager.getPublicKeyString())
                }

                val content = "$DEVICE_LINK_PREFIX$linkRequest"

                // Set only after the payload is built, so if reading the public key throws, no
                // window opens and the callback receives false.
                pendingOutgoingLinkExpiry = System.currentTimeMillis() + 300000 // 5 minutes
                pendingOutgoingLinkCode = code

                Log.d(TAG, "Requesting device link")

                // Reports only that linking started; the peer is recorded once handleLinkAccepted
                // sees a matching accept.
                callback(true, "Device linking initiated")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to link device: ${e.message}")
                callback(false, e.message ?: "Link failed")
            }
        }
    }

    /**
     * Handle incoming device link request
     */
    fun handleLinkRequest(content: String, senderPublicKey: String) {
        // Content without the prefix returns silently, so this can be called for every incoming
        // message.
        if (!content.startsWith(DEVICE_LINK_PREFIX)) return

        try {
            val jsonStr = content.removePrefix(DEVICE_LINK_PREFIX)
            val json = JSONObject(jsonStr)
            // A missing action throws and is logged below; an unknown action matches no branch and
            // has no effect.
            val action = json.getString("action")

            when (action) {
                "link_request" -> handleIncomingLinkRequest(json, senderPublicKey)
                "link_accept" -> handleLinkAccepted(json, senderPublicKey)
                "link_reject" -> handleLinkRejected(json)
                "unlink" -> handleUnlink(json, senderPublicKey)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle link request: ${e.message}")
        }
    }

    /**
     * Unlink a device
     */
    fun unlinkDevice(linkedDeviceId: String) {
        // An id not in the list returns before anything is launched.
        val device = _linkedDevices.value.find { it.deviceId == linkedDeviceId } ?: return

        scope.launch {
            val unlinkMessage = JSONObject().apply {
                put("action", "unlink")
                put("deviceId", deviceId)
            }
            val content = "$DEVICE_LINK_PREFIX$unlinkMessage"

            // The notice goes to the key stored at link time; its result is not checked, so the
            // entry is removed whether or not the send reports success, but an exception ends the
            // coroutine before removal.
            vpsClient.sendMessage(device.publicKey, content)

            // Remove from local list
            val updatedDevices = _linkedDevices.value.toMutableList()
            updatedDevices.removeAll { it.deviceId == linkedDeviceId }
            _linkedDevices.value = updatedDevices
            // Saved after every change so a restart restores the current list.
            saveLinkedDevices()

            Log.d(TAG, "Unlinked device: ${device.deviceName}")
        }
    }

    /**
     * Start automatic sync with linked devices
     */
    fun startAutoSync() {
        // A live loop makes this return, so repeated calls do not start parallel loops; a finished
        // or cancelled job is replaced.
        syncJob?.let { if (it.isActive) return }
        syncJob = scope.launch {
            while (isActive) {
                // Skipping an empty list avoids flipping the status to Syncing with nothing to
                // send.
                if (_linkedDevices.value.isNotEmpty()) {
                    syncWithLinkedDevices()
                }
                // delay is a suspension point, so stopAutoSync's cancel takes effect here or
                // inside a running round.
                delay(SYNC_INTERVAL_MS)
            }
        }
        Log.d(TAG, "Started auto sync")
    }

    /**
     * Stop automatic sync
     */
    fun stopAutoSync() {
        // Clearing the handle lets a later startAutoSync launch a new loop.
        syncJob?.cancel()
        syncJob = null
        Log.d(TAG, "Stopped auto sync")
    }

    /**
     * Trigger immediate sync
     */
    fun syncNow() {
        // Can run alongside an auto-sync round, in which case both may send the same queued items;
        // receivers skip messages whose id they already hold.
        scope.launch {
            syncWithLinkedDevices()
        }
    }

    /**
     * Queue a message for sync
     */
    fun queueMessageForSync(message: Message) {
        // The message stays queued until a round in which every linked device accepted the send.
        synchronized(pendingMessages) { pendingMessages.add(message) }
        Log.d(TAG, "Queued message for sync: ${message.id}")
    }

    /**
     * Queue a setting for sync
     */
    fun queueSettingForSync(key: String, value: Any) {
        // A second call with the same key replaces the value, so only the latest one is sent.
        synchronized(pendingSettings) { pendingSettings[key] = value }
        Log.d(TAG, "Queued setting for sync: $key")
    }

    /**
     * Handle incoming sync data
     */
    fun handleSyncData(content: String, senderPublicKey: String) {
        if (!content.startsWith(SYNC_PREFIX)) return

        // Verify sender is a linked device
        if (_linkedDevices.value.none { it.publicKey == senderPublicKey }) {
            // Senders are matched by public key alone, so identity here rests on the key recorded
            // when the link was made.
            Log.w(TAG, "Received sync from unlinked device")
            return
        }

        try {
            val jsonStr = content.removePrefix(SYNC_PREFIX)
            val json = JSONObject(jsonStr)
            // A missing type throws and sets Error below; "full" runs each section the payload
            // contains.
            val syncType = json.getString("type")

            when (syncType) {
                "messages" -> handleMessageSync(json)
                "settings" -> handleSettingsSync(json)
                "contacts" -> handleContactsSync(json)
                "full" -> handleFullSync(json)
            }

            // Handlers launch their own database coroutines, so the time and Idle are set once
            // dispatch returns, before inserts finish; failures inside those coroutines are logged
            // there and never reach syncStatus.
            _lastSyncTime.value = System.currentTimeMillis()
            _syncStatus.value = SyncStatus.Idle

        } catch (e: Exception) {
            Log.e(TAG, "Failed to handle sync: ${e.message}")
            _syncStatus.value = SyncStatus.Error(e.message ?: "Sync failed")
        }
    }

    /**
     * Generate contact sync data for transfer to a linked device.
     * Includes syncTimestamp per contact for conflict resolution.
     */
    fun syncContactsToLinkedDevices() {
        scope.launch {
            try {
                val db = AppDatabase.getInstance(context)
                val contactDao = db.contactDao()
                val contacts = contactDao.getAllContactsList()

                val contactsArray = JSONArray()
                val nowTs = System.currentTimeMillis()
                for (contact in contacts) {
                    // A contact with no stored stamp is sent with the current time, so it wins
                    // against a peer's older stamp; with no entry and nowTs 5000, 5000 is sent.
                    val contactSyncTs = contactSyncPrefs.getLong("ts_${contact.publicKey}", nowTs)
                    contactsArray.put(JSONObject().apply {
                        put("publicKey", contact.publicKey)
                        put("alias", contact.alias)
                        put("isBlocked", contact.isBlocked)
                        put("isVerified", contact.isVerified)
                        put("syncTimestamp", contactSyncTs)
                    })
                }

                val syncData = JSONObject().apply {
                    put("type", "contacts")
                    put("contacts", contactsArray)
                    put("timestamp", System.currentTimeMillis())
                    put("deviceId", deviceId)
                }

                // One message per linked device; a failure is logged per device, not retried, and
                // syncStatus is left unchanged.
                sendSyncToLinkedDevices(syncData)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to sync contacts: ${e.message}")
            }
        }
    }

    /**
     * Each device is attempted even if an earlier send throws; sendMessage's result is not checked
     * here.
     */
    private suspend fun sendSyncToLinkedDevices(syncData: JSONObject) {
        val content = "$SYNC_PREFIX$syncData"

        for (device in _linkedDevices.value) {
            try {
                vpsClient.sendMessage(device.publicKey, content)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send sync to ${device.deviceName}: ${e.message}")
            }
        }
    }

    private fun handleIncomingLinkRequest(json: JSONObject, senderPublicKey: String) {
        val code = json.getString("code")
        val storedCode = prefs.getString("pending_link_code", null)
        val expiry = prefs.getLong("pending_link_expiry", 0)

        // The code is compared before the expiry, so wrong codes count even after expiry; with no
        // pending code, storedCode is null and every request mismatches.
        if (code != storedCode) {
            Log.w(TAG, "Invalid link code")
            // Five wrong codes end the pending code, so it cannot be guessed; a typo can be retried.
            if (++failedLinkAttempts >= 5) {
                prefs.edit()
                    .remove("pending_link_code")
                    .remove("pending_link_expiry")
                    .apply()
            }
            return
        }
        // A correct but late code is rejected without counting as a failed attempt.
        if (System.currentTimeMillis() > expiry) {
            Log.w(TAG, "Link code expired")
            return
        }

        // Read before launching, so a request missing these fields throws here, is logged by
        // handleLinkRequest, and nothing is sent.
        val newDeviceId = json.getString("deviceId")
        val newDeviceName = json.getString("deviceName")

        // Accept the link and create the linked device entry
        scope.launch {
            val acceptMessage = JSONObject().apply {
                put("action", "link_accept")
                // Echoing the code lets the requester's handleLinkAccepted match this reply to its
                // own pending request.
                put("code", code)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("publicKey", cryptoManager.getPublicKeyString())
            }
            val content = "$DEVICE_LINK_PREFIX$acceptMessage"
            // The reply goes to the key the request arrived from, and the same key is stored for
            // the new device below.
            vpsClient.sendMessage(senderPublicKey, content)

            // Add to linked devices
            val newDevice = LinkedDevice(
                deviceId = newDeviceId,
                deviceName = newDeviceName,
                publicKey = senderPublicKey,
                linkedAt = System.currentTimeMillis()
            )
            val updatedDevices = _linkedDevices.value.toMutableList()
            // An id already present keeps its existing entry, so re-linking does not refresh its
            // name or key.
            if (updatedDevices.none { it.deviceId == newDeviceId }) {
                updatedDevices.add(newDevice)
                _linkedDevices.value = updatedDevices
                saveLinkedDevices()
            }

            // Clear pending link code
            prefs.edit()
                .remove("pending_link_code")
                .remove("pending_link_expiry")
                .apply()

            Log.d(TAG, "Accepted link from: $newDeviceName")
        }
    }

    private fun handleLinkAccepted(json: JSONObject, senderPublicKey: String) {
        val outgoingExpiry = pendingOutgoingLinkExpiry
        // Accepted only while a window is open, before its expiry, and when the echoed code equals
        // the one linkDevice stored.
        if (outgoingExpiry == 0L || System.currentTimeMillis() > outgoingExpiry || json.optString("code") != pendingOutgoingLinkCode) {
            Log.w(TAG, "Ignoring link accept that answers no pending link request")
            return
        }
        // Closing the window at once makes a repeated or replayed accept for the same request fail
        // the check above.
        pendingOutgoingLinkExpiry = 0L

        // A missing field throws here after the window has already closed, so a malformed accept
        // also ends the pending request.
        val linkedDeviceId = json.getString("deviceId")
        val linkedDeviceName = json.getString("deviceName")

        val newDevice = LinkedDevice(
            deviceId = linkedDeviceId,
            deviceName = linkedDeviceName,
            publicKey = senderPublicKey,
            linkedAt = System.currentTimeMillis()
        )

        val updatedDevices = _linkedDevices.value.toMutableList()
        // Deduplicates by deviceId, as on the accepting side.
        if (updatedDevices.none { it.deviceId == linkedDeviceId }) {
            updatedDevices.add(newDevice)
            _linkedDevices.value = updatedDevices
            saveLinkedDevices()
        }

        Log.d(TAG, "Link accepted by: $linkedDeviceName")
    }

    /**
     * Only logs; any pending outgoing window stays open until it expires or an accept arrives.
     */
    private fun handleLinkRejected(json: JSONObject) {
        Log.d(TAG, "Link request rejected")
    }

    private fun handleUnlink(json: JSONObject, senderPublicKey: String) {
        val unlinkDeviceId = json.getString("deviceId")

        // Both id and key must match one entry, so a linked device can remove only its own entry,
        // never another's.
        if (_linkedDevices.value.none { it.deviceId == unlinkDeviceId && it.publicKey == senderPublicKey }) {
            Log.w(TAG, "Ignoring unlink from unlinked device")
            return
        }

        val updatedDevices = _linkedDevices.value.toMutableList()
        updatedDevices.removeAll { it.deviceId == unlinkDeviceId && it.publicKey == senderPublicKey }
        _linkedDevices.value = updatedDevices
        saveLinkedDevices()

        Log.d(TAG, "Device unlinked: $unlinkDeviceId")
    }

    /**
     * Handle on the auto-sync loop; null before startAutoSync and after stopAutoSync.
     */
    private var syncJob: Job? = null

    private suspend fun syncWithLinkedDevices() {
        if (_linkedDevices.value.isEmpty()) return

        _syncStatus.value = SyncStatus.Syncing

        try {
            // Copies are taken under the locks so queueing can continue while the network sends
            // run without holding them.
            val messagesSnapshot = synchronized(pendingMessages) { pendingMessages.toList() }
            val settingsSnapshot = synchronized(pendingSettings) { pendingSettings.toMap() }

            // Build sync package
            val syncData = JSONObject().apply {
                put("type", "messages")
                put("deviceId", deviceId)
                put("timestamp", System.currentTimeMillis())

                // Add pending messages
                val messagesArray = JSONArray()
                messagesSnapshot.forEach { msg ->
                    messagesArray.put(JSONObject().apply {
                        put("id", msg.id)
                        put("content", msg.content)
                        put("timestamp", msg.timestamp)
                        put("senderPublicKey", msg.senderPublicKey)
                        put("recipientPublicKey", msg.recipientPublicKey)
                        put("isFromMe", msg.isFromMe)
                    })
                }
                put("messages", messagesArray)

                // Add pending settings
                val settingsObj = JSONObject()
                settingsSnapshot.forEach { (key, value) ->
                    settingsObj.put(key, value)
                }
                put("settings", settingsObj)
            }

            val content = "$SYNC_PREFIX$syncData"

            // Sync with all linked devices
            var allSent = true
            _linkedDevices.value.forEach { device ->
                try {
                    // A false result or an exception marks the round failed, but the remaining
                    // devices are still attempted.
                    if (!vpsClient.sendMessage(device.publicKey, content)) allSent = false
                } catch (e: Exception) {
                    allSent = false
                    Log.e(TAG, "Failed to sync with ${device.deviceName}: ${e.message}")
                }
            }
            // The queues stay untouched, so the next round re-sends everything to every device,
            // including those that already received it.
            if (!allSent) {
                _syncStatus.value = SyncStatus.Error("Sync failed")
                return
            }

            // Clear queued items that were sent
            synchronized(pendingMessages) { pendingMessages.removeAll(messagesSnapshot) }
            synchronized(pendingSettings) {
                // A key is removed only if its value is unchanged: theme queued as "dark",
                // snapshotted, then re-queued as "light" during the send stays queued as "light".
                settingsSnapshot.forEach { (key, value) ->
                    if (pendingSettings[key] == value) pendingSettings.remove(key)
                }
            }

            _lastSyncTime.value = System.currentTimeMillis()
            _syncStatus.value = SyncStatus.Idle

            Log.d(TAG, "Sync completed with ${_linkedDevices.value.size} devices")

        } catch (e: Exception) {
            Log.e(TAG, "Sync failed: ${e.message}")
            _syncStatus.value = SyncStatus.Error(e.message ?: "Sync failed")
        }
    }

    private fun handleMessageSync(json: JSONObject) {
        // A payload without a messages array is ignored.
        val messagesArray = json.optJSONArray("messages") ?: return

        Log.d(TAG, "Syncing ${messagesArray.length()} messages from linked device")

        scope.launch {
            val db = AppDatabase.getInstance(context)
            val messageDao = db.messageDao()

            for (i in 0 until messagesArray.length()) {
                val msgJson = messagesArray.optJSONObject(i) ?: continue

                // Entries without an id are skipped, since they could not be checked for
                // duplicates.
                val id = msgJson.optString("id", "")
                if (id.isEmpty()) continue

                try {
                    // Check if message already exists
                    val existing = messageDao.getMessageById(id)
                    if (existing != null) {
                        Log.d(TAG, "Skipping duplicate message: $id")
                        continue
                    }

                    // Insert the new message
                    val message = Message(
                        id = id,
                        senderPublicKey = msgJson.optString("senderPublicKey", ""),
                        recipientPublicKey = msgJson.optString("recipientPublicKey", ""),
                        content = msgJson.optString("content", ""),
                        timestamp = msgJson.optLong("timestamp", System.currentTimeMillis()),
                        isFromMe = msgJson.optBoolean("isFromMe", false)
                    )
                    messageDao.insert(message)
                    Log.d(TAG, "Synced message: $id")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to sync message $id: ${e.message}")
                }
            }
        }
    }

    private fun handleSettingsSync(json: JSONObject) {
        val settings = json.optJSONObject("settings") ?: return

        // Apply synced settings (except device-specific ones)
        val keys = settings.keys()
        // Each key is applied in its own coroutine, so the order of writes across keys is not
        // fixed.
        while (keys.hasNext()) {
            val key = keys.next()
            val value = settings.get(key)

            Log.d(TAG, "Applying synced setting: $key = $value")

            // These two keys stay per device and are never overwritten by a peer; matching is by
            // exact key.
            val skipKeys = listOf("biometric_enabled", "screenshot_protection")
            if (key in skipKeys) {
                Log.d(TAG, "Skipping device-specific setting: $key")
                continue
            }

            scope.launch {
                applySettingLocally(key, value)
            }
        }
    }

    private suspend fun applySettingLocally(key: String, value: Any) {
        try {
            val settingsPrefs = context.getSharedPreferences("oshi_settings", Context.MODE_PRIVATE)
            // Only these five types are written; any other type, such as a nested object or array,
            // matches no branch and is dropped without a log.
            when (value) {
                is String -> settingsPrefs.edit().putString(key, value).apply()
                is Boolean -> settingsPrefs.edit().putBoolean(key, value).apply()
                is Int -> settingsPrefs.edit().putInt(key, value).apply()
                is Long -> settingsPrefs.edit().putLong(key, value).apply()
                is Float -> settingsPrefs.edit().putFloat(key, value).apply()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply setting $key: ${e.message}")
        }
    }

    private fun handleContactsSync(json: JSONObject) {
        val contactsArray = json.optJSONArray("contacts") ?: return
        // The package timestamp is the fallback for contacts that carry no stamp of their own, and
        // 0 when it is missing too.
        val remoteSyncTimestamp = json.optLong("timestamp", 0)

        Log.d(TAG, "Syncing ${contactsArray.length()} contacts (ts=$remoteSyncTimestamp) from linked device")

        scope.launch {
            val db = AppDatabase.getInstance(context)
            val contactDao = db.contactDao()

            for (i in 0 until contactsArray.length()) {
                val contactJson = contactsArray.optJSONObject(i) ?: continue

                val publicKey = contactJson.optString("publicKey", "")
                if (publicKey.isEmpty()) continue

                val alias = contactJson.optString("alias", "")
                val isBlocked = contactJson.optBoolean("isBlocked", false)
                val isVerified = contactJson.optBoolean("isVerified", false)
                val contactSyncTs = contactJson.optLong("syncTimestamp", remoteSyncTimestamp)

                try {
                    // When the remote copy wins, an empty incoming alias keeps the existing alias,
                    // while the flags are always taken from the remote copy.
                    val existing = contactDao.getContactByPublicKey(publicKey)
                    // 0 when this device never stored a stamp, so any positive remote stamp wins.
                    val localSyncTs = contactSyncPrefs.getLong("ts_$publicKey", 0)

                    // A new contact is inserted whatever the stamps say.
                    if (existing == null) {
                        // New contact from linked device
                        contactDao.insert(
                            Contact(
                                publicKey = publicKey,
                                alias = alias,
                                isVerified = isVerified,
                                isBlocked = isBlocked
                            )
                        )
                        contactSyncPrefs.edit().putLong("ts_$publicKey", contactSyncTs).apply()
                        Log.d(TAG, "Synced new contact: ${publicKey.take(12)}...")
                    } else if (contactSyncTs > localSyncTs) {
                        // Remote is newer -- remote wins
                        contactDao.update(existing.copy(
                            alias = alias.ifEmpty { existing.alias },
                            isVerified = isVerified,
                            isBlocked = isBlocked
                        ))
                        // Storing the winning stamp makes ties go to the local copy: remote 2000
                        // against local 1500 updates and stores 2000, and a replay of 2000 then
                        // keeps the local copy.
                        contactSyncPrefs.edit().putLong("ts_$publicKey", contactSyncTs).apply()
                        Log.d(TAG, "Conflict resolved (incoming wins): ${publicKey.take(12)}...")
                    } else {
                        // Local is newer or equal -- local wins, skip
                        Log.d(TAG, "Conflict resolved (local wins): ${publicKey.take(12)}...")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to sync contact ${publicKey.take(12)}: ${e.message}")
                }
            }
        }
    }

    /**
     * Per-contact stamps live under "ts_" plus the public key; the sending and receiving sides
     * share this file, and the lazy delegate opens it on first use.
     */
    private val contactSyncPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("contact_sync_timestamps", Context.MODE_PRIVATE)
    }

    /**
     * The whole object is passed on, so each handler reads its own key and launches its own
     * coroutine independently.
     */
    private fun handleFullSync(json: JSONObject) {
        Log.d(TAG, "Handling full sync from linked device")

        // Handle all sync types in a full sync
        if (json.has("messages")) handleMessageSync(json)
        if (json.has("settings")) handleSettingsSync(json)
        if (json.has("contacts")) handleContactsSync(json)
    }

    private fun loadLinkedDevices() {
        try {
            // With nothing saved yet, the list stays empty.
            val devicesJson = prefs.getString("linked_devices", null) ?: return
            val devicesArray = JSONArray(devicesJson)

            val devices = mutableListOf<LinkedDevice>()
            for (i in 0 until devicesArray.length()) {
                // A missing field in any entry throws; the list is assigned only after the loop,
                // so one bad entry leaves the previous list, which is empty at construction.
                val obj = devicesArray.getJSONObject(i)
                devices.add(
                    LinkedDevice(
                        deviceId = obj.getString("deviceId"),
                        deviceName = obj.getString("deviceName"),
                        publicKey = obj.getString("publicKey"),
                        linkedAt = obj.getLong("linkedAt")
                    )
                )
            }
            _linkedDevices.value = devices
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load linked devices: ${e.message}")
        }
    }

    /**
     * Rewrites the whole list each time; apply writes to disk in the background.
     */
    private fun saveLinkedDevices() {
        try {
            val devicesArray = JSONArray()
            _linkedDevices.value.forEach { device ->
                devicesArray.put(JSONObject().apply {
                    put("deviceId", device.deviceId)
                    put("deviceName", device.deviceName)
                    put("publicKey", device.publicKey)
                    put("linkedAt", device.linkedAt)
                })
            }
            prefs.edit().putString("linked_devices", devicesArray.toString()).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save linked devices: ${e.message}")
        }
    }

    /**
     * Launches on the cancelled scope never run, so this singleton cannot be used again after
     * cleanup.
     */
    fun cleanup() {
        stopAutoSync()
        scope.cancel()
    }
}
