package com.jalvodor.messenger.service

import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.network.encryption.CryptoManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager
) {
    
    companion object {
        private const val TAG = "GroupManager"
    }
    
    // Coroutine scope for GroupManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    
    // Optional resolver for contact aliases
    var contactAliasResolver: ((String) -> String?)? = null
        private set
    
    // State
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    
    // Read receipt batching: groupId -> set of messageIds pending flush
    private val pendingReadReceipts = mutableMapOf<String, MutableSet<String>>()
    private val readReceiptFlushJobs = mutableMapOf<String, kotlinx.coroutines.Job>()
    private val READ_RECEIPT_DELAY_MS = 2000L // 2 seconds batch delay
    
    /**
     * Broadcast read receipt to group members (batched per group, 2s delay)
     */
    fun broadcastReadReceipt(groupId: String, messageId: String) {
        synchronized(pendingReadReceipts) {
            pendingReadReceipts.getOrPut(groupId) { mutableSetOf() }.add(messageId)
        }
        
        // Cancel existing flush job for this group and restart the timer
        readReceiptFlushJobs[groupId]?.cancel()
        readReceiptFlushJobs[groupId] = scope.launch {
            delay(READ_RECEIPT_DELAY_MS)
            flushReadReceipts(groupId)
        }
    }
    
    /**
     * Flush pending read receipts for a group
     */
    private suspend fun flushReadReceipts(groupId: String) {
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        // Get and clear pending messageIds for this group
        val messageIds = synchronized(pendingReadReceipts) {
            val ids = pendingReadReceipts[groupId] ?: return
            pendingReadReceipts.remove(groupId)
            ids.toList()
        }
        if (messageIds.isEmpty()) return
        
        try {
            // Send a single batched read receipt JSON to all group members
            val receiptJson = JSONObject().apply {
                put("type", "read_receipt_batch")
                put("groupId", groupId)
                put("messageIds", org.json.JSONArray(messageIds))
                put("senderPublicKey", myPublicKey)
                put("timestamp", System.currentTimeMillis())
            }
            
            sendGroupUpdateToMembers(group, receiptJson)
            Log.d(TAG, "Flushed ${messageIds.size} read receipts for group $groupId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to flush read receipts: ${e.message}")
        }
    }
    
    /**
     * Handle incoming read receipt — mark message as read locally
     */
    @Throws(JSONException::class)
    private fun handleReadReceipt(json: JSONObject) {
        val groupId = json.getString("groupId")
        val messageId = json.getString("messageId")
        
        val messagesMap = _groupMessages.value.toMutableMap()
        val currentMessages = messagesMap[groupId]?.toMutableList() ?: return
        
        val index = currentMessages.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            val msg = currentMessages[index]
            currentMessages[index] = msg.copy(isReadByRecipient = true)
            messagesMap[groupId] = currentMessages
            _groupMessages.value = messagesMap
            saveMessages()
            updateGroupConversations()
            Log.d(TAG, "Read receipt applied for message $messageId in group $groupId")
        }
    }
    
    /**
     * Broadcast a reaction to all group members (add or remove)
     * @param groupId group ID
     * @param messageId the message being reacted to
     * @param emoji the emoji
     * @param isRemoval true to remove the reaction, false to add
     */
    fun broadcastReaction(groupId: String, messageId: String, emoji: String, isRemoval: Boolean) {
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        // Apply locally immediately
        applyReactionLocally(groupId, messageId, myPublicKey, emoji, isRemoval)
        
        // Broadcast to all members as a special container message
        scope.launch {
            try {
                val appleTimestamp = System.currentTimeMillis() / 1000.0 - 978307200.0
                val senderName = contactAliasResolver?.invoke(myPublicKey) ?: myPublicKey.take(8)
                
                val reactionJson = JSONObject().apply {
                    put("messageId", messageId)
                    put("emoji", emoji)
                    put("senderPublicKey", myPublicKey)
                    put("senderName", senderName)
                    put("timestamp", appleTimestamp)
                    put("action", if (isRemoval) "remove" else "add")
                }
                
                val reactionContent = "\uD83D\uDD25REACTION\uD83D\uDD25$reactionJson"
                val reactionContainer = GroupMessage(
                    id = UUID.randomUUID().toString(),
                    groupId = groupId,
                    senderId = myPublicKey,
                    senderName = "Me",
                    content = reactionContent,
                    timestamp = System.currentTimeMillis(),
                    isFromMe = true
                )
                
                sendMessageToMembers(group, reactionContainer)
                Log.d(TAG, "\uD83D\uDD25 Broadcast reaction '$emoji' (removal=$isRemoval) for message $messageId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to broadcast reaction: ${e.message}")
            }
        }
    }
    
    /**
     * Handle incoming reaction update from another group member
     */
    @Throws(JSONException::class)
    private fun handleReactionUpdate(json: JSONObject) {
        val groupId = json.getString("groupId")
        val messageId = json.getString("messageId")
        val emoji = json.getString("emoji")
        val senderPublicKey = json.getString("senderPublicKey")
        val isRemoval = json.optBoolean("isRemoval", false)
        
        applyReactionLocally(groupId, messageId, senderPublicKey, emoji, isRemoval)
        Log.d(TAG, "Reaction update applied: '$emoji' from ${senderPublicKey.take(8)} on message $messageId (removal=$isRemoval)")
    }
    
    /**
     * Apply reaction locally to a group message
     */
    private fun applyReactionLocally(groupId: String, messageId: String, senderPublicKey: String, emoji: String, isRemoval: Boolean) {
        val messagesMap = _groupMessages.value.toMutableMap()
        val currentMessages = messagesMap[groupId]?.toMutableList() ?: return
        
        val index = currentMessages.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            val msg = currentMessages[index]
            val updatedReactions = msg.reactions.toMutableMap()
            if (isRemoval) {
                updatedReactions.remove(senderPublicKey)
            } else {
                updatedReactions[senderPublicKey] = emoji
            }
            currentMessages[index] = msg.copy(reactions = updatedReactions)
            messagesMap[groupId] = currentMessages
            _groupMessages.value = messagesMap
            saveMessages()
            updateGroupConversations()
        }
    }
    
}
