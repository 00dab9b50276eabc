package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.local.ReactionDao
import com.jalvodor.messenger.data.model.MessageReaction
import com.jalvodor.messenger.data.model.ReactionSummary
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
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
import org.json.JSONObject

/**
 * Manager for message reactions (emoji responses to messages).
 * 
 * Protocol: Reactions are sent as special messages with prefix "🔥REACTION🔥";
 * incoming ones may also use "👍 REACTION👍".
 */
@Singleton
class MessageReactionManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    private val database: AppDatabase
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val reactionDao = database.reactionDao()
    
    // In-memory cache of reactions
    private val _reactions = MutableStateFlow<Map<String, List<MessageReaction>>>(emptyMap())
    
    /**
     * Flow of all reactions, keyed by messageId
     */
    val reactions: StateFlow<Map<String, List<MessageReaction>>> = _reactions.asStateFlow()
    
    companion object {
        private const val TAG = "MessageReactionManager"
        // Android format
        private const val REACTION_PREFIX = "\uD83D\uDC4D REACTION\uD83D\uDC4D"
        // iOS format
        private const val REACTION_PREFIX_IOS = "\uD83D\uDD25REACTION\uD83D\uDD25"
    }
    
    init {
        // Load reactions from database on init
        scope.launch {
            try {
                // Runs on the IO scope after construction, so calls made right after injection can
                // see an empty map until this completes, and this assignment then replaces any
                // reactions added in the meantime.
                val allReactions = reactionDao.getAllReactionsList()
                val grouped = allReactions.groupBy { it.messageId }
                _reactions.value = grouped
                Log.d(TAG, "Loaded ${allReactions.size} reactions from database")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load reactions: ${e.message}")
            }
        }
    }
    
    // Callbacks for reaction updates
    private val reactionCallbacks = mutableListOf<(String, ReactionSummary) -> Unit>()
    
    /**
     * Add a reaction to a message.
     * If user already has this reaction, it will be toggled off.
     * 
     * @param messageId The message to react to
     * @param emoji The emoji of the reaction
     * @param recipientPublicKey The recipient of the original message (for sending notification)
     */
    fun addReaction(messageId: String, emoji: String, recipientPublicKey: String) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Reads a snapshot of the state flow; a concurrent update from an incoming reaction
        // between this read and the writes below can be overwritten.
        val currentReactions = _reactions.value[messageId] ?: emptyList()
        
        // Check if user already has this exact reaction - toggle off
        val existingReaction = currentReactions.find { 
            it.senderPublicKey == myPublicKey && it.emoji == emoji 
        }
        
        // Tapping the emoji already chosen removes it and sends a "remove" notice instead of
        // re-adding it.
        if (existingReaction != null) {
            // Remove the reaction (toggle off)
            removeReaction(messageId, emoji, recipientPublicKey)
            return
        }
        
        // Remove any existing reaction from this user on this message
        val existingUserReaction = currentReactions.find { it.senderPublicKey == myPublicKey }
        // Switching emoji clears the old one locally without sending a "remove", since the "add"
        // sent below already replaces it on the receiving side under the one-per-sender rule.
        if (existingUserReaction != null) {
            // addReactionLocally also drops this sender's earlier entry, so this call mainly
            // issues a separate database delete.
            removeReactionLocally(messageId, myPublicKey)
        }
        
        // Create new reaction
        val reaction = MessageReaction(
            messageId = messageId,
            senderPublicKey = myPublicKey,
            emoji = emoji,
            timestamp = System.currentTimeMillis()
        )
        
        // Add locally first
        addReactionLocally(reaction)
        
        // Send reaction notification to recipient (in iOS format)
        scope.launch {
            sendReactionNotification(messageId, emoji, recipientPublicKey, isAdding = true)
        }
        
        Log.d(TAG, "Added reaction $emoji to message $messageId")
    }
    
    /**
     * Remove a reaction from a message.
     */
    fun removeReaction(messageId: String, emoji: String, recipientPublicKey: String) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        // Remove locally
        removeReactionLocally(messageId, myPublicKey)
        
        // Send reaction removal notification to recipient (in iOS format)
        scope.launch {
            sendReactionNotification(messageId, emoji, recipientPublicKey, isAdding = false)
        }
        
        Log.d(TAG, "Removed reaction $emoji from message $messageId")
    }
    
    /**
     * Get reaction summary for a message.
     */
    fun getReactionSummary(messageId: String): ReactionSummary {
        val messageReactions = _reactions.value[messageId] ?: emptyList()
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        val reactionMap = mutableMapOf<String, MutableList<String>>()
        var myReaction: String? = null
        
        for (reaction in messageReactions) {
            reactionMap.getOrPut(reaction.emoji) { mutableListOf() }.add(reaction.senderPublicKey)
            if (reaction.senderPublicKey == myPublicKey) {
                myReaction = reaction.emoji
            }
        }
        
        // The cast succeeds because MutableList is a List; callers receive the mutable instances
        // built here.
        return ReactionSummary(
            messageId = messageId,
            reactions = reactionMap as Map<String, List<String>>,
            myReaction = myReaction
        )
    }
    
    /**
     * Handle incoming reaction message.
     * Supports both Android format (👍 REACTION👍) and iOS format (🔥REACTION🔥)
     */
    fun handleIncomingReaction(
        content: String,
        senderPublicKey: String
    ) {
        // Check both formats
        val isAndroidFormat = content.startsWith(REACTION_PREFIX)
        val isIOSFormat = content.startsWith(REACTION_PREFIX_IOS)
        
        if (!isAndroidFormat && !isIOSFormat) {
            return
        }
        
        try {
            // A prefix is removed only when it is at the start of the content, which startsWith
            // has already confirmed for the chosen branch.
            val jsonStr = if (isAndroidFormat) {
                content.removePrefix(REACTION_PREFIX)
            } else {
                content.removePrefix(REACTION_PREFIX_IOS)
            }
            
            val json = JSONObject(jsonStr)
            val messageId = json.getString("messageId")
            // Emoji may be a plain string or an object with "rawValue"
            val emoji = if (json.opt("emoji") is org.json.JSONObject) {
                json.getJSONObject("emoji").optString("rawValue", "\uD83D\uDC4D")
            } else {
                json.getString("emoji")
            }
            
            // Accept either an "isAdding" boolean or an "action" string
            val isAdding = if (json.has("isAdding")) {
                json.getBoolean("isAdding")
            } else {
                json.optString("action", "add") == "add"
            }
            
            if (isAdding) {
                val reaction = MessageReaction(
                    messageId = messageId,
                    senderPublicKey = senderPublicKey,
                    emoji = emoji,
                    timestamp = System.currentTimeMillis()
                )
                addReactionLocally(reaction)
            } else {
                // A removal clears whatever reaction this sender has on the message, regardless of
                // the emoji named in the payload.
                removeReactionLocally(messageId, senderPublicKey)
            }
            
            // Notify callbacks
            val summary = getReactionSummary(messageId)
            // Callbacks fire only for incoming reactions, not for the user's own add or remove,
            // and run on the calling thread.
            reactionCallbacks.forEach { it(messageId, summary) }
            
            Log.d(TAG, "Received reaction ${if (isAdding) "add" else "remove"}: $emoji on $messageId (${if (isIOSFormat) "iOS" else "Android"} format)")
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse reaction: ${e.message}")
        }
    }
    
    /**
     * Check if message content is a reaction message.
     * Supports both Android format (👍 REACTION👍) and iOS format (🔥REACTION🔥)
     */
    fun isReactionMessage(content: String): Boolean {
        return content.startsWith(REACTION_PREFIX) || content.startsWith(REACTION_PREFIX_IOS)
    }
    
    /**
     * Register callback for reaction updates.
     */
    fun addReactionCallback(callback: (String, ReactionSummary) -> Unit) {
        reactionCallbacks.add(callback)
    }
    
    fun removeReactionCallback(callback: (String, ReactionSummary) -> Unit) {
        reactionCallbacks.remove(callback)
    }
    
    // Private helpers
    
    private fun addReactionLocally(reaction: MessageReaction) {
        val currentReactions = _reactions.value.toMutableMap()
        // Each sender holds at most one reaction per message: the removeAll below drops any
        // earlier entry from this sender before the new one is appended, so a second emoji
        // replaces the first.
        val messageReactions = currentReactions.getOrDefault(reaction.messageId, emptyList()).toMutableList()
        
        // Remove existing reaction from same sender
        messageReactions.removeAll { it.senderPublicKey == reaction.senderPublicKey }
        
        messageReactions.add(reaction)
        currentReactions[reaction.messageId] = messageReactions
        _reactions.value = currentReactions
        
        // Persist to database
        scope.launch {
            try {
                // Delete-then-insert mirrors the in-memory rule in storage, so a restart never
                // loads two reactions from one sender on the same message. The two calls are not
                // in one transaction, so a failure between them leaves no stored reaction.
                reactionDao.removeReaction(reaction.messageId, reaction.senderPublicKey)
                reactionDao.insert(reaction)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to persist reaction: ${e.message}")
            }
        }
    }
    
    private fun removeReactionLocally(messageId: String, senderPublicKey: String) {
        val currentReactions = _reactions.value.toMutableMap()
        // No cached entry for the message means nothing to remove, and the database delete is
        // skipped too.
        val messageReactions = currentReactions[messageId]?.toMutableList() ?: return
        
        messageReactions.removeAll { it.senderPublicKey == senderPublicKey }
        
        // Empty lists are removed so the map never keeps a message key with no reactions.
        if (messageReactions.isEmpty()) {
            currentReactions.remove(messageId)
        } else {
            currentReactions[messageId] = messageReactions
        }
        
        _reactions.value = currentReactions
        
        // Remove from database
        scope.launch {
            try {
                reactionDao.removeReaction(messageId, senderPublicKey)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to remove reaction from db: ${e.message}")
            }
        }
    }
    
    /**
     * Send reaction notification to recipient in iOS-compatible JSON format:
     * {"messageId":"UUID","emoji":"👍","senderPublicKey":"base64...","senderName":"","timestamp":744995845.0,"action":"add"}
     * 
     * The timestamp is in seconds since the Apple epoch (2001-01-01).
     */
    private suspend fun sendReactionNotification(
        messageId: String,
        emoji: String,
        recipientPublicKey: String,
        isAdding: Boolean
    ) {
        // Conversion: Unix timestamp - 978307200 = Apple timestamp
        val appleEpochOffset = 978307200L // seconds between 1970-01-01 and 2001-01-01
        // Fractional seconds since 2001-01-01: a send at Unix time 1722702645.0 gives 1722702645.0
        // - 978307200 = 744395445.0. Dividing by 1000.0 keeps the sub-second part as a Double.
        val timestampApple = (System.currentTimeMillis() / 1000.0) - appleEpochOffset
        
        val json = JSONObject().apply {
            put("messageId", messageId)
            put("emoji", emoji)
            put("senderPublicKey", cryptoManager.getPublicKeyString())
            put("senderName", "") // Empty name
            put("timestamp", timestampApple)
            put("action", if (isAdding) "add" else "remove")
        }
        
        // Format: 🔥REACTION🔥 followed directly by JSON
        val content = "${REACTION_PREFIX_IOS}${json}"
        
        try {
            // Encryption or send failures are only logged; the local state already changed and is
            // not rolled back.
            val encrypted = cryptoManager.encryptMessage(content, recipientPublicKey)
            vpsClient.sendMessage(recipientPublicKey, encrypted)
            Log.d(TAG, "Sent reaction (iOS format): $emoji for $messageId, action=${if (isAdding) "add" else "remove"}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send reaction notification: ${e.message}")
        }
    }
    
    /**
     * Clean up resources.
     */
    fun cleanup() {
        // After cancel, later addReaction or removeReaction calls still update the in-memory map,
        // but their launches on this scope no longer start, so nothing is persisted or sent.
        scope.cancel()
        reactionCallbacks.clear()
    }
}
