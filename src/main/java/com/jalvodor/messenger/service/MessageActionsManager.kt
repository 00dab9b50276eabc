package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.model.Message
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
 * Manages message actions like reply, forward, delete, edit
 */
@Singleton
class MessageActionsManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    companion object {
        private const val TAG = "MessageActionsManager"
        private const val REPLY_PREFIX = "↩️REPLY↩️"
        private const val REPLY_PREFIX_IOS = "💬REPLY💬"  // iOS format
        private const val FORWARD_PREFIX = "➡️FORWARD➡️"
        private const val FORWARD_PREFIX_IOS = "➡️FORWARDED➡️"  // iOS format
        private const val DELETE_PREFIX = "🗑️DELETE🗑️"
        private const val EDIT_PREFIX = "✏️EDIT✏️"
        // iOS action format
        internal const val ACTION_PREFIX_IOS = "🔧ACTION🔧"
    }

    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Currently selected message for actions
    private val _selectedMessage = MutableStateFlow<Message?>(null)
    val selectedMessage: StateFlow<Message?> = _selectedMessage.asStateFlow()

    // Reply state
    private val _replyToMessage = MutableStateFlow<Message?>(null)
    val replyToMessage: StateFlow<Message?> = _replyToMessage.asStateFlow()

    // Edit state - map of message ID to new content
    private val _editedMessages = MutableStateFlow<Map<String, String>>(emptyMap())
    val editedMessages: StateFlow<Map<String, String>> = _editedMessages.asStateFlow()

    // Deleted message IDs
    private val _deletedMessageIds = MutableStateFlow<Set<String>>(emptySet())
    val deletedMessageIds: StateFlow<Set<String>> = _deletedMessageIds.asStateFlow()

    // Pinned message ID by conversation public key, kept in preferences so a pin outlives the chat screen
    private val pinPrefs = context.getSharedPreferences("message_pins", Context.MODE_PRIVATE)
    private val _pinnedMessages = MutableStateFlow(
        pinPrefs.all.mapNotNull { (key, value) -> (value as? String)?.let { key to it } }.toMap()
    )
    val pinnedMessages: StateFlow<Map<String, String>> = _pinnedMessages.asStateFlow()

    // Callbacks for UI updates
    private val editCallbacks = mutableListOf<(messageId: String, newContent: String) -> Unit>()
    private val deleteCallbacks = mutableListOf<(messageId: String) -> Unit>()
    private val pinCallbacks = mutableListOf<(messageId: String, adminPubkey: String?) -> Unit>()

    // ==================== Reply ====================

    /**
     * Set message to reply to
     */
    fun setReplyTo(message: Message?) {
        _replyToMessage.value = message
        Log.d(TAG, "Set reply to: ${message?.id}")
    }

    /**
     * Clear reply state
     */
    fun clearReplyTo() {
        _replyToMessage.value = null
    }

    /**
     * Create a reply message content
     */
    fun createReplyContent(
        originalMessage: Message,
        replyContent: String
    ): String {
        val json = JSONObject().apply {
            put("originalId", originalMessage.id)
            put("originalContent", originalMessage.content.take(100))  // Truncate for preview
            put("originalSender", originalMessage.senderPublicKey)
            put("replyContent", replyContent)
        }
        return "$REPLY_PREFIX$json"
    }

    /**
     * Check if message is a reply (supports both iOS and Android formats)
     */
    fun isReply(content: String): Boolean {
        return content.startsWith(REPLY_PREFIX) || content.startsWith(REPLY_PREFIX_IOS)
    }

    /**
     * Parse reply content - supports both iOS and Android formats
     */
    fun parseReply(content: String): ReplyData? {
        val jsonStr = when {
            content.startsWith(REPLY_PREFIX_IOS) -> content.removePrefix(REPLY_PREFIX_IOS)
            content.startsWith(REPLY_PREFIX) -> content.removePrefix(REPLY_PREFIX)
            else -> return null
        }
        return try {
            val json = JSONObject(jsonStr)

            // Check iOS format first (uses replyTo object)
            if (json.has("replyTo")) {
                val replyTo = json.getJSONObject("replyTo")
                ReplyData(
                    originalMessageId = replyTo.optString("originalMessageId", ""),
                    originalContent = replyTo.optString("originalText", ""),
                    originalSender = replyTo.optString("originalSenderKey", ""),
                    replyContent = json.optString("content", "")
                )
            } else {
                // Android legacy format (direct fields)
                ReplyData(
                    originalMessageId = json.getString("originalId"),
                    originalContent = json.getString("originalContent"),
                    originalSender = json.getString("originalSender"),
                    replyContent = json.getString("replyContent")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse reply: ${e.message}")
            null
        }
    }

    // ==================== Forward ====================

    /**
     * Forward a message to another chat
     */
    fun forwardMessage(
        originalMessage: Message,
        recipientPublicKey: String,
        additionalComment: String = ""
    ) {
        scope.launch {
            val json = JSONObject().apply {
                put("originalContent", originalMessage.content)
                put("originalSender", originalMessage.senderPublicKey)
                put("originalTimestamp", originalMessage.timestamp)
                put("comment", additionalComment)
                // Include mediaType if present
                originalMessage.mediaType?.let { put("mediaType", it.name) }
            }

            val forwardContent = "$FORWARD_PREFIX$json"

            try {
                vpsClient.sendMessage(recipientPublicKey, forwardContent)
                Log.d(TAG, "Forwarded message to $recipientPublicKey")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to forward message: ${e.message}")
            }
        }
    }

    /**
     * Check if content is a forwarded message (supports both iOS and Android formats)
     */
    fun isForwarded(content: String): Boolean {
        return content.startsWith(FORWARD_PREFIX) || content.startsWith(FORWARD_PREFIX_IOS)
    }

    /**
     * Parse forward data - supports both iOS and Android formats
     */
    fun parseForward(content: String): ForwardData? {
        val jsonStr = when {
            content.startsWith(FORWARD_PREFIX_IOS) -> content.removePrefix(FORWARD_PREFIX_IOS)
            content.startsWith(FORWARD_PREFIX) -> content.removePrefix(FORWARD_PREFIX)
            else -> return null
        }
        return try {
            val json = JSONObject(jsonStr)

            // Check iOS format first (isForwarded flag)
            if (json.has("isForwarded") || json.has("forwardCount")) {
                // iOS format - simpler structure
                ForwardData(
                    originalContent = json.optString("content", ""),
                    originalSender = json.optString("originalSenderName", ""),
                    originalTimestamp = 0L,
                    comment = "",
                    mediaType = null
                )
            } else {
                // Android format (full structure)
                ForwardData(
                    originalContent = json.getString("originalContent"),
                    originalSender = json.getString("originalSender"),
                    originalTimestamp = json.getLong("originalTimestamp"),
                    comment = json.optString("comment", ""),
                    mediaType = json.optString("mediaType", null)?.let {
                        MediaType.valueOf(it)
                    }
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse forward: ${e.message}")
            null
        }
    }

    // ==================== Edit ====================

    /**
     * Edit a sent message
     */
    fun editMessage(
        originalMessage: Message,
        newContent: String,
        recipientPublicKey: String
    ) {
        if (!originalMessage.isFromMe) {
            Log.w(TAG, "Cannot edit message: not sent by me")
            return
        }

        // Check edit time limit (15 minutes)
        val editTimeLimit = 15 * 60 * 1000
        if (System.currentTimeMillis() - originalMessage.timestamp > editTimeLimit) {
            Log.w(TAG, "Cannot edit message: edit window expired")
            return
        }

        scope.launch {
            // iOS-compatible format for action messages
            val json = JSONObject().apply {
                put("actionType", "editMessage")
                put("targetMessageId", originalMessage.id)
                put("newContent", newContent)
                put("timestamp", System.currentTimeMillis())
            }

            val editContent = "$ACTION_PREFIX_IOS$json"

            try {
                vpsClient.sendMessage(recipientPublicKey, editContent)

                // Update local state
                val current = _editedMessages.value.toMutableMap()
                current[originalMessage.id] = newContent
                _editedMessages.value = current
                editCallbacks.forEach { it(originalMessage.id, newContent) }

                Log.d(TAG, "Edited message ${originalMessage.id}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to edit message: ${e.message}")
            }
        }
    }

    /**
     * Check if content is an edit action (supports both iOS and Android formats)
     */
    fun isEdit(content: String): Boolean {
        // Android format
        if (content.startsWith(EDIT_PREFIX)) return true
        // iOS format - check if it's an editMessage action
        if (content.startsWith(ACTION_PREFIX_IOS)) {
            return try {
                val json = JSONObject(content.removePrefix(ACTION_PREFIX_IOS))
                json.optString("actionType") == "editMessage"
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    // ==================== Delete ====================

    /**
     * Delete a message for everyone
     */
    fun deleteMessageForEveryone(message: Message, recipientPublicKey: String) {
        if (!message.isFromMe) {
            Log.w(TAG, "Cannot delete message: not sent by me")
            return
        }

        // Check delete time limit (1 hour)
        val deleteTimeLimit = 60 * 60 * 1000
        if (System.currentTimeMillis() - message.timestamp > deleteTimeLimit) {
            Log.w(TAG, "Cannot delete message: delete window expired")
            return
        }

        scope.launch {
            // iOS-compatible format for action messages
            val json = JSONObject().apply {
                put("actionType", "deleteForEveryone")
                put("targetMessageId", message.id)
                put("newContent", JSONObject.NULL)
                put("timestamp", System.currentTimeMillis())
            }

            val deleteContent = "$ACTION_PREFIX_IOS$json"

            try {
                vpsClient.sendMessage(recipientPublicKey, deleteContent)

                // Update local state
                val current = _deletedMessageIds.value.toMutableSet()
                current.add(message.id)
                _deletedMessageIds.value = current
                deleteCallbacks.forEach { it(message.id) }

                Log.d(TAG, "Deleted message ${message.id}")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to delete message: ${e.message}")
            }
        }
    }

    /**
     * Delete a message locally only
     */
    fun deleteMessageLocally(messageId: String) {
        val current = _deletedMessageIds.value.toMutableSet()
        current.add(messageId)
        _deletedMessageIds.value = current
        deleteCallbacks.forEach { it(messageId) }
    }

    /**
     * Check if content is a delete action (supports both iOS and Android formats)
     */
    fun isDelete(content: String): Boolean {
        // Android format
        if (content.startsWith(DELETE_PREFIX)) return true
        // iOS format - check if it's a deleteForEveryone action
        if (content.startsWith(ACTION_PREFIX_IOS)) {
            return try {
                val json = JSONObject(content.removePrefix(ACTION_PREFIX_IOS))
                json.optString("actionType") == "deleteForEveryone"
            } catch (e: Exception) {
                false
            }
        }
        return false
    }

    // ==================== Incoming Actions ====================

    /**
     * Check if content is an iOS action message
     */
    fun isActionMessage(content: String): Boolean {
        return content.startsWith(ACTION_PREFIX_IOS)
    }

    /**
     * Handle incoming iOS-style action message (covers all action types)
     */
    fun handleIncomingAction(content: String, senderPublicKey: String) {
        if (!content.startsWith(ACTION_PREFIX_IOS)) return

        try {
            val jsonStr = content.removePrefix(ACTION_PREFIX_IOS)
            val json = JSONObject(jsonStr)
            val actionType = json.optString("actionType", "")
            val targetMessageId = json.optString("targetMessageId", "")

            when (actionType) {
                "editMessage" -> {
                    val newContent = json.optString("newContent", "")
                    if (targetMessageId.isNotEmpty() && newContent.isNotEmpty()) {
                        // Update local state
                        val current = _editedMessages.value.toMutableMap()
                        current[targetMessageId] = newContent
                        _editedMessages.value = current

                        // Notify callbacks
                        editCallbacks.forEach { it(targetMessageId, newContent) }

                        Log.d(TAG, "Received iOS edit for message $targetMessageId")
                    }
                }
                "deleteForEveryone" -> {
                    if (targetMessageId.isNotEmpty()) {
                        // Update local state
                        val current = _deletedMessageIds.value.toMutableSet()
                        current.add(targetMessageId)
                        _deletedMessageIds.value = current

                        // Notify callbacks
                        deleteCallbacks.forEach { it(targetMessageId) }

                        Log.d(TAG, "Received iOS delete for message $targetMessageId")
                    }
                }
                "pinMessage" -> {
                    if (targetMessageId.isNotEmpty()) {
                        setPinned(senderPublicKey, targetMessageId)
                        // Notify callbacks with the sender of the pin action
                        pinCallbacks.forEach { it(targetMessageId, senderPublicKey) }

                        Log.d(TAG, "Received pin for message $targetMessageId")
                    }
                }
                "unpinMessage" -> {
                    if (targetMessageId.isNotEmpty()) {
                        if (_pinnedMessages.value[senderPublicKey] == targetMessageId) setPinned(senderPublicKey, null)
                        // Notify callbacks - null indicates unpin/removal
                        pinCallbacks.forEach { it(targetMessageId, null) }

                        Log.d(TAG, "Received unpin for message $targetMessageId")
                    }
                }
                else -> {
                    Log.w(TAG, "Unknown iOS action type: $actionType")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse iOS action: ${e.message}")
        }
    }

    /**
     * Handle incoming edit message - supports both iOS and Android formats
     */
    fun handleIncomingEdit(content: String, senderPublicKey: String) {
        // iOS format: 🔧ACTION🔧{"actionType":"editMessage",...}
        if (content.startsWith(ACTION_PREFIX_IOS)) {
            handleIncomingAction(content, senderPublicKey)
            return
        }
        // Android format: ✏️EDIT✏️{...}
        if (!content.startsWith(EDIT_PREFIX)) return

        try {
            val jsonStr = content.removePrefix(EDIT_PREFIX)
            val json = JSONObject(jsonStr)
            // Handle both iOS (targetMessageId) and Android (messageId) field names
            val messageId = json.optString("messageId", "").ifEmpty {
                json.optString("targetMessageId", "")
            }
            val newContent = json.getString("newContent")

            // Update local state
            val current = _editedMessages.value.toMutableMap()
            current[messageId] = newContent
            _editedMessages.value = current

            // Notify callbacks
            editCallbacks.forEach { it(messageId, newContent) }

            Log.d(TAG, "Received edit for message $messageId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse edit: ${e.message}")
        }
    }

    /**
     * Get edited content for a message
     */
    fun getEditedContent(messageId: String): String? {
        return _editedMessages.value[messageId]
    }

    /**
     * Check if message has been edited
     */
    fun isEdited(messageId: String): Boolean {
        return _editedMessages.value.containsKey(messageId)
    }

    /**
     * Handle incoming delete action - supports both iOS and Android formats
     */
    fun handleIncomingDelete(content: String, senderPublicKey: String) {
        // iOS format: 🔧ACTION🔧{"actionType":"deleteForEveryone",...}
        if (content.startsWith(ACTION_PREFIX_IOS)) {
            handleIncomingAction(content, senderPublicKey)
            return
        }
        // Android format: 🗑️DELETE🗑️{...}
        if (!content.startsWith(DELETE_PREFIX)) return

        try {
            val jsonStr = content.removePrefix(DELETE_PREFIX)
            val json = JSONObject(jsonStr)
            // Handle both iOS (targetMessageId) and Android (messageId) field names
            val messageId = json.optString("messageId", "").ifEmpty {
                json.optString("targetMessageId", "")
            }

            // Update local state
            val current = _deletedMessageIds.value.toMutableSet()
            current.add(messageId)
            _deletedMessageIds.value = current

            // Notify callbacks
            deleteCallbacks.forEach { it(messageId) }

            Log.d(TAG, "Received delete for message $messageId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse delete: ${e.message}")
        }
    }

    /**
     * Check if message has been deleted
     */
    fun isDeleted(messageId: String): Boolean {
        return _deletedMessageIds.value.contains(messageId)
    }

    // ==================== Pin Sync ====================

    /**
     * Sync pin state with peer via iOS-compatible action message
     * @param messageId The message ID to pin
     * @param recipientPublicKey The peer to sync pin state with
     */
    fun pinMessageAndSync(messageId: String, recipientPublicKey: String) {
        setPinned(recipientPublicKey, messageId)
        scope.launch {
            // iOS-compatible format
            val json = JSONObject().apply {
                put("actionType", "pinMessage")
                put("targetMessageId", messageId)
                put("timestamp", System.currentTimeMillis())
            }

            val pinContent = "${ACTION_PREFIX_IOS}$json"

            try {
                vpsClient.sendMessage(recipientPublicKey, pinContent)
                Log.d(TAG, "Pin sync sent for $messageId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to sync pin: ${e.message}")
            }
        }
    }

    /**
     * Sync unpin state with peer
     * @param messageId The message ID to unpin
     * @param recipientPublicKey The peer to sync pin state with
     */
    fun unpinMessageAndSync(messageId: String, recipientPublicKey: String) {
        setPinned(recipientPublicKey, null)
        scope.launch {
            // iOS-compatible format
            val json = JSONObject().apply {
                put("actionType", "unpinMessage")
                put("targetMessageId", messageId)
                put("timestamp", System.currentTimeMillis())
            }

            val unpinContent = "${ACTION_PREFIX_IOS}$json"

            try {
                vpsClient.sendMessage(recipientPublicKey, unpinContent)
                Log.d(TAG, "Unpin sync sent for $messageId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to sync unpin: ${e.message}")
            }
        }
    }

    /**
     * Pin [messageId] in the conversation with [conversationPublicKey], or clear that
     * conversation's pin when [messageId] is null
     */
    private fun setPinned(conversationPublicKey: String, messageId: String?) {
        val editor = pinPrefs.edit()
        if (messageId != null) {
            _pinnedMessages.value = _pinnedMessages.value + (conversationPublicKey to messageId)
            editor.putString(conversationPublicKey, messageId)
        } else {
            _pinnedMessages.value = _pinnedMessages.value - conversationPublicKey
            editor.remove(conversationPublicKey)
        }
        editor.apply()
    }

    // ==================== Selection State ====================

    /**
     * Select a message for actions
     */
    fun selectMessage(message: Message?) {
        _selectedMessage.value = message
    }

    /**
     * Clear message selection
     */
    fun clearSelection() {
        _selectedMessage.value = null
    }

    // ==================== Callbacks ====================

    fun addEditCallback(callback: (messageId: String, newContent: String) -> Unit) {
        editCallbacks.add(callback)
    }

    fun removeEditCallback(callback: (messageId: String, newContent: String) -> Unit) {
        editCallbacks.remove(callback)
    }

    fun addDeleteCallback(callback: (messageId: String) -> Unit) {
        deleteCallbacks.add(callback)
    }

    fun removeDeleteCallback(callback: (messageId: String) -> Unit) {
        deleteCallbacks.remove(callback)
    }

    fun addPinCallback(callback: (messageId: String, adminPubkey: String?) -> Unit) {
        pinCallbacks.add(callback)
    }

    fun removePinCallback(callback: (messageId: String, adminPubkey: String?) -> Unit) {
        pinCallbacks.remove(callback)
    }

    /**
     * Cleanup resources
     */
    fun cleanup() {
        scope.cancel()
        editCallbacks.clear()
        deleteCallbacks.clear()
        pinCallbacks.clear()
    }
}
