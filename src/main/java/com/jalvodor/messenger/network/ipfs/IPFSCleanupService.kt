/*
 * Keeps two persisted lists of IPFS hashes, one for messages this device sent and one for messages
 * it received, and asks the relay to unpin them so stored content does not linger. Tracking a
 * received hash at once launches a background job that posts a delivery receipt, then unpins the
 * hash and flags the entry deleted. Sent hashes are unpinned when they are marked delivered or
 * once they pass the 30-day cutoff. Both lists live in memory, are guarded by synchronized(this),
 * and are rewritten as JSON into SharedPreferences after each change. Construction loads the lists
 * and starts the timed jobs on a shared IO scope, which cleanup() cancels.
 */
package com.jalvodor.messenger.network.ipfs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * IPFSCleanupService - Automatic IPFS Storage Management
 * 
 * Tracks sent and received IPFS messages and unpins them from Pinata
 * through the relay once they are delivered or older than the retention period.
 */
@Singleton
class IPFSCleanupService @Inject constructor(
    private val context: Context
) {
    companion object {
        private const val TAG = "IPFSCleanup"
        private const val PREFS_NAME = "ipfs_cleanup_prefs"
        private const val SENT_MESSAGES_KEY = "sent_ipfs_messages"
        private const val RECEIVED_MESSAGES_KEY = "received_ipfs_messages"
        /** The relay that `oshi.vps.url` names (as VPSClient reads it), else the first commit's. */
        private val VPS_URL get() = System.getProperty("oshi.vps.url")?.trimEnd('/') ?: "https://relay.example"
        /**
         * Both endpoints end with a slash, so the hash is appended directly as the last path
         * segment: base URL + /api/pinata/pinning/unpin/ + hash.
         */
        private const val PINATA_PROXY_ENDPOINT = "/api/pinata/pinning/unpin/"
        private const val DELIVERY_RECEIPT_ENDPOINT = "/api/delivery-receipt/"
        
        // Messages older than this many days are unpinned and no longer tracked
        private const val RETENTION_DAYS = 30
        
        // Run cleanup every 24 hours
        private const val CLEANUP_INTERVAL_HOURS = 24L
    }
    
    /**
     * SupervisorJob keeps one failed launch from cancelling the periodic loop or the other jobs.
     * Dispatchers.IO suits the blocking HTTP calls and preference writes made inside them.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val json = Json { ignoreUnknownKeys = true }
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * One client is shared by every receipt and unpin request. A call that cannot connect or read
     * within 30 seconds throws, and the callers catch and log that.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    
    // Track message metadata
    private var sentMessages: MutableList<SentIPFSMessage> = mutableListOf()
    /**
     * Both lists are replaced as a whole only by loadMessages and are otherwise changed inside
     * synchronized(this). The save methods serialize whichever list instance is current.
     */
    private var receivedMessages: MutableList<ReceivedIPFSMessage> = mutableListOf()
    
    /**
     * loadMessages must run before startBackgroundCleanup so the delayed jobs see persisted
     * entries. It also follows the list initializers above, because initializers and init blocks
     * run in declaration order.
     */
    init {
        loadMessages()
        startBackgroundCleanup()
        Log.d(TAG, "🔐 IPFSCleanupService initialized")
        Log.d(TAG, "   Pending sent: ${sentMessages.size}")
        Log.d(TAG, "   Pending received: ${receivedMessages.size}")
        Log.d(TAG, "   Retention: $RETENTION_DAYS days")
    }
    
    /**
     * Track a sent IPFS message
     */
    fun trackSentMessage(
        ipfsHash: String,
        messageId: String,
        recipientPublicKey: String,
        isGroupMessage: Boolean = false
    ) {
        // The check and the add happen under one lock, so two threads tracking the same hash
        // cannot both insert it. A duplicate returns early without logging.
        synchronized(this) {
            // Don't add duplicates
            if (sentMessages.any { it.ipfsHash == ipfsHash }) return
        
            val message = SentIPFSMessage(
                ipfsHash = ipfsHash,
                messageId = messageId,
                recipientPublicKey = recipientPublicKey,
                sentAt = System.currentTimeMillis(),
                isDelivered = false,
                deliveredAt = null,
                isGroupMessage = isGroupMessage
            )
        
            // The list is saved while still locked, so the written JSON matches the list state at
            // that moment.
            sentMessages.add(message)
            saveSentMessages()
        }
        
        Log.d(TAG, "📝 Tracking sent message: ${ipfsHash.take(12)}...")
    }
    
    /**
     * Track a received IPFS message and start deleting it from Pinata in the background
     */
    fun trackReceivedMessage(
        ipfsHash: String,
        senderPublicKey: String
    ) {
        // A repeated hash returns here, so no second receipt or unpin job is launched for it.
        synchronized(this) {
            // Don't add duplicates
            if (receivedMessages.any { it.ipfsHash == ipfsHash }) return
            
            val message = ReceivedIPFSMessage(
                ipfsHash = ipfsHash,
                senderPublicKey = senderPublicKey,
                receivedAt = System.currentTimeMillis(),
                isDeleted = false
            )
            
            receivedMessages.add(message)
            saveReceivedMessages()
        }
        
        Log.d(TAG, "📝 Tracking received message: ${ipfsHash.take(12)}...")
        
        // This runs off the caller's thread. If the process stops before the job finishes, the
        // entry is already saved with isDeleted false, and cleanupPendingReceivedMessages handles
        // it later.
        scope.launch {
            deleteReceivedMessageFromPinata(ipfsHash)
        }
    }
    
    /**
     * Delete received message from Pinata (server-side cleanup)
     */
    private suspend fun deleteReceivedMessageFromPinata(
        ipfsHash: String
    ) {
        // Send delivery receipt back to sender
        notifySenderOfDelivery(ipfsHash)
        
        // Unpin from Pinata to free IPFS storage
        unpinFromPinata(ipfsHash)
        
        // Mark as deleted
        synchronized(this) {
            // The entry is flagged even when the receipt or unpin failed, because both calls log
            // their errors and carry on. A hash no longer tracked, for example one dropped by the
            // 30-day sweep, is skipped.
            val index = receivedMessages.indexOfFirst { it.ipfsHash == ipfsHash }
            if (index != -1) {
                receivedMessages[index] = receivedMessages[index].copy(isDeleted = true)
                saveReceivedMessages()
            }
        }
    }
    
    /**
     * Notify sender that message was delivered
     */
    private suspend fun notifySenderOfDelivery(ipfsHash: String) {
        // The receipt is a POST with an empty body, and the hash in the path is the only data
        // sent. A failed status is not logged. Any exception is caught so that the unpin which
        // follows still runs.
        try {
            // Send delivery receipt via VPS relay
            val url = "$VPS_URL$DELIVERY_RECEIPT_ENDPOINT$ipfsHash"
            
            val request = Request.Builder()
                .url(url)
                .post(ByteArray(0).toRequestBody())
                .build()
            
            val response = httpClient.newCall(request).execute()
            
            if (response.isSuccessful) {
                Log.d(TAG, "✅ Notified sender of delivery: ${ipfsHash.take(12)}...")
            }
            
        } catch (e: Exception) {
            Log.w(TAG, "⚠️ Failed to notify sender: ${e.message}")
            // Not critical - continue with deletion
        }
    }
    
    /**
     * Unpin message from Pinata (removes from IPFS network)
     */
    private suspend fun unpinFromPinata(ipfsHash: String) {
        try {
            val url = "$VPS_URL$PINATA_PROXY_ENDPOINT$ipfsHash"
            
            val request = Request.Builder()
                .url(url)
                .delete()
                .build()
            
            val response = httpClient.newCall(request).execute()
            
            // A 404 is treated as already unpinned. No status is retried, and exceptions are
            // logged rather than rethrown, so callers continue the same way whatever the outcome.
            when (response.code) {
                200 -> {
                    Log.d(TAG, "✅ Unpinned from Pinata: ${ipfsHash.take(12)}...")
                }
                404 -> {
                    Log.d(TAG, "ℹ️ Hash not found (already deleted): ${ipfsHash.take(12)}...")
                }
                else -> {
                    Log.w(TAG, "⚠️ Unpin returned ${response.code}")
                }
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "❌ Unpin failed: ${e.message}")
        }
    }
    
    /**
     * Mark message as delivered
     */
    suspend fun markAsDelivered(ipfsHash: String) {
        // The lock covers only the lookup and update and returns the index, so the network call
        // below runs outside it. An unknown hash yields -1 and nothing is unpinned. The entry
        // stays listed until cleanupDeliveredMessages or the 30-day sweep removes it.
        val index = synchronized(this) {
            val found = sentMessages.indexOfFirst { it.ipfsHash == ipfsHash }
            if (found != -1) {
                sentMessages[found] = sentMessages[found].copy(
                    isDelivered = true,
                    deliveredAt = System.currentTimeMillis()
                )
                saveSentMessages()
            }
            found
        }
        if (index != -1) {
            Log.d(TAG, "✅ Marked as delivered: ${ipfsHash.take(12)}...")
            
            // Unpin from Pinata since it's now delivered
            unpinFromPinata(ipfsHash)
        }
    }
    
    /**
     * Mark the sent message with the given message id as delivered
     */
    fun markAsDeliveredByMessageId(messageId: String) {
        // The entry is looked up by messageId under the lock and its hash is passed to a
        // coroutine, so non-suspending callers can trigger delivery handling. If several entries
        // share the id, only the first is used.
        val message = synchronized(this) { sentMessages.find { it.messageId == messageId } }
        if (message != null) {
            scope.launch {
                markAsDelivered(message.ipfsHash)
            }
        }
    }
    
    /**
     * Perform cleanup of old messages (30-day rule)
     */
    suspend fun cleanupOldMessages() {
        // 30 days is 30 × 86,400,000 = 2,592,000,000 ms. That exceeds Int.MAX_VALUE (about 2.15
        // billion), so the L suffixes keep the arithmetic in Long.
        val cutoffTime = System.currentTimeMillis() - (RETENTION_DAYS * 24L * 60L * 60L * 1000L)
        var cleanedCount = 0
        
        // Find messages older than 30 days
        val oldSentMessages = synchronized(this) {
            // A snapshot is taken under the lock so that the slow unpin calls run without holding
            // it.
            sentMessages.filter { message ->
                message.sentAt < cutoffTime
            }
        }
        
        for (message in oldSentMessages) {
            Log.d(TAG, "🗑️ Message ${message.ipfsHash.take(12)}... is older than $RETENTION_DAYS days")
            unpinFromPinata(message.ipfsHash)
            cleanedCount++
        }
        
        // Remove from tracking
        synchronized(this) {
            // Entries are removed by the same cutoff rather than by the snapshot, so each one is
            // dropped even if its unpin failed. Entries added during the loop are newer and stay.
            sentMessages.removeAll { it.sentAt < cutoffTime }
            saveSentMessages()
        }
        
        // Also clean old received messages
        synchronized(this) {
            // Old received entries are dropped without any unpin call, whether or not they were
            // flagged deleted.
            receivedMessages.removeAll { it.receivedAt < cutoffTime }
            saveReceivedMessages()
        }
        
        if (cleanedCount > 0) {
            Log.d(TAG, "✅ Cleaned up $cleanedCount old messages")
        }
    }
    
    /**
     * Process delivered messages and unpin them
     */
    suspend fun cleanupDeliveredMessages() {
        // This follows the same pattern as the old-message sweep: take a snapshot, unpin outside
        // the lock, then drop every delivered entry regardless of the unpin result.
        val deliveredMessages = synchronized(this) { sentMessages.filter { it.isDelivered } }
        
        for (message in deliveredMessages) {
            unpinFromPinata(message.ipfsHash)
        }
        
        synchronized(this) {
            sentMessages.removeAll { it.isDelivered }
            saveSentMessages()
        }
    }
    
    /**
     * Cleanup pending received messages
     */
    suspend fun cleanupPendingReceivedMessages() {
        // Pending hashes are processed one after another, each getting a fresh receipt POST and
        // unpin, with the lock released during the network calls.
        val pendingMessages = synchronized(this) { receivedMessages.filter { !it.isDeleted } }
        
        for (message in pendingMessages) {
            deleteReceivedMessageFromPinata(message.ipfsHash)
        }
    }
    
    /**
     * Background cleanup - runs every 24 hours
     */
    private fun startBackgroundCleanup() {
        // The loop delays first, so its first pass comes 24 hours after start. It stops once
        // cleanup() cancels the scope.
        scope.launch {
            while (isActive) {
                // Wait 24 hours
                kotlinx.coroutines.delay(CLEANUP_INTERVAL_HOURS * 60 * 60 * 1000)
                
                // Run cleanup
                cleanupOldMessages()
                cleanupPendingReceivedMessages()
            }
        }
        
        // Also run cleanup on startup (after 30 seconds)
        scope.launch {
            // This startup pass, 30 seconds in, covers both old and pending entries without
            // waiting a full day.
            kotlinx.coroutines.delay(30000)
            cleanupOldMessages()
            cleanupPendingReceivedMessages()
        }
        
        // Cleanup pending received messages after 5 seconds
        scope.launch {
            // This earlier pass, at 5 seconds, handles only received entries that are not yet
            // flagged deleted.
            kotlinx.coroutines.delay(5000)
            cleanupPendingReceivedMessages()
        }
    }
    
    // ========== PERSISTENCE ==========
    
    private fun loadMessages() {
        try {
            // A missing key leaves that list empty. If the sent JSON fails to decode, the received
            // key is not read either, and the catch leaves both lists as assigned so far instead
            // of failing construction.
            prefs.getString(SENT_MESSAGES_KEY, null)?.let { data ->
                sentMessages = json.decodeFromString<List<SentIPFSMessage>>(data).toMutableList()
            }
            prefs.getString(RECEIVED_MESSAGES_KEY, null)?.let { data ->
                receivedMessages = json.decodeFromString<List<ReceivedIPFSMessage>>(data).toMutableList()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load messages: ${e.message}")
        }
    }
    
    private fun saveSentMessages() {
        try {
            // The whole list is rewritten each time. apply() queues the disk write asynchronously,
            // so callers holding the lock do not wait on I/O.
            val data = json.encodeToString(ListSerializer(SentIPFSMessage.serializer()), sentMessages)
            prefs.edit().putString(SENT_MESSAGES_KEY, data).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save sent messages: ${e.message}")
        }
    }
    
    private fun saveReceivedMessages() {
        try {
            val data = json.encodeToString(ListSerializer(ReceivedIPFSMessage.serializer()), receivedMessages)
            prefs.edit().putString(RECEIVED_MESSAGES_KEY, data).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save received messages: ${e.message}")
        }
    }
    
    // ========== STATISTICS ==========
    
    fun getStatistics(): CleanupStatistics {
        // This is 25 days back, so expiringSoon counts undelivered messages with at most 5 days
        // left before the 30-day cutoff. For example, one sent 27 days ago counts, while one sent
        // 20 days ago does not.
        val fiveDaysAgo = System.currentTimeMillis() - (25L * 24L * 60L * 60L * 1000L)
        
        // oldestMessage is null when no sent messages are tracked.
        return CleanupStatistics(
            totalTracked = sentMessages.size,
            delivered = sentMessages.count { it.isDelivered },
            pending = sentMessages.count { !it.isDelivered },
            expiringSoon = sentMessages.count { !it.isDelivered && it.sentAt < fiveDaysAgo },
            oldestMessage = sentMessages.minByOrNull { it.sentAt }?.sentAt,
            receivedPendingDeletion = synchronized(this) { receivedMessages.count { !it.isDeleted } }
        )
    }
    
    fun cleanup() {
        // Cancels every job on the scope, including the periodic loop. A cancelled scope cannot be
        // restarted, so later tracking calls still persist entries, but the jobs they launch do
        // not run.
        scope.cancel()
    }
}
