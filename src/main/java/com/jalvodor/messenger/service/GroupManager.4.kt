package com.jalvodor.messenger.service

import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.util.MessageSanitizer
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * Manages group chat functionality
 */
@Singleton
class GroupManager @Inject constructor() {

    // Optional callback to notify bot manager when group messages are received
    private var onGroupMessageForBots: ((groupId: String, message: String, senderPublicKey: String) -> Unit)? = null

    // Contact alias resolver — looks up a contact's alias by their public key.
    private var contactAliasResolver: ((publicKey: String) -> String?)? = null
    
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    
    /**
     * Handle incoming group message
     * This is called when we receive a message with the group message prefix
     */
    fun handleIncomingGroupMessage(content: String, senderPublicKey: String) {
        if (!content.startsWith("\uD83D\uDC65GROUP_MESSAGE\uD83D\uDC65")) return
        
        try {
            val jsonStr = content.removePrefix("\uD83D\uDC65GROUP_MESSAGE\uD83D\uDC65")
            val json = JSONObject(jsonStr)
            
            // Resolve groupId case-insensitively against known groups
            val rawGroupId = json.getString("groupId")
            val resolvedGroup = _groups.value.find { 
                it.id.equals(rawGroupId, ignoreCase = true) 
            }
            val groupId = resolvedGroup?.id ?: rawGroupId
            
            // Handle both iOS ("messageId") and Android ("id") message ID formats
            val messageId = json.optString("messageId").takeIf { it.isNotEmpty() }
                ?: json.optString("id").takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString()
            
            // Handle both iOS ("content") and Android ("plaintextContent"/"encryptedContent") formats
            val messageContent = json.optString("content").takeIf { it.isNotEmpty() }
                ?: json.optString("plaintextContent", "").takeIf { it.isNotEmpty() }
                ?: run {
                    // encryptedContent is Base64-encoded plain text (NOT actually encrypted);
                    // if it isn't valid Base64 it is used as-is
                    try {
                        val encData = json.optString("encryptedContent", "")
                        if (encData.isNotEmpty()) {
                            try {
                                String(android.util.Base64.decode(encData, android.util.Base64.DEFAULT), Charsets.UTF_8)
                            } catch (_: Exception) { encData }
                        } else ""
                    } catch (e: Exception) {
                        ""
                    }
                }
            
            Log.d("GroupManager", "📩 Group message parsed: groupId=${groupId.take(8)}, id=${messageId.take(8)}, sender=${senderPublicKey.take(8)}, content=${messageContent.take(60)}")
            
            // If senderName is empty/"Unknown", look up the contact alias by public key
            val senderName = json.optString("senderName", "").let { name ->
                if (name.isNotEmpty() && name != "Unknown") name
                // Bot messages don't need contact lookup — use the bot key
                else if (senderPublicKey.startsWith("bot:")) senderPublicKey
                // Try to resolve from contacts via alias resolver
                else contactAliasResolver?.invoke(senderPublicKey) ?: senderPublicKey.take(8)
            }
            
            // Handle both iOS (seconds since 2001) and Android (epoch milliseconds) timestamps
            val rawTimestamp = json.optDouble("timestamp", 0.0)
            
            // If timestamp is less than a trillion (10^12), it's treated as iOS format (seconds since 2001)
            // Otherwise it's treated as Android format (milliseconds since 1970)
            val timestamp = if (rawTimestamp < 1_000_000_000_000) {
                // Convert to milliseconds since Jan 1, 1970
                val secondsSince1970 = rawTimestamp + 978307200  // Difference between 2001 and 1970 epochs
                (secondsSince1970 * 1000).toLong()
            } else {
                // Already in milliseconds since 1970
                rawTimestamp.toLong()
            }
            
            // Reactions arrive as 🔥REACTION🔥{...} in the content field
            if (messageContent.startsWith("\uD83D\uDD25REACTION\uD83D\uDD25")) {
                try {
                    val reactionJson = JSONObject(messageContent.removePrefix("\uD83D\uDD25REACTION\uD83D\uDD25"))
                    val targetMsgId = reactionJson.optString("messageId", "")
                    val emoji = reactionJson.optString("emoji", "")
                    val action = reactionJson.optString("action", "add")
                    val isRemoval = action == "remove"
                    val reactorKey = reactionJson.optString("senderPublicKey", "")
                        .takeIf { it.isNotEmpty() } ?: senderPublicKey

                    if (targetMsgId.isNotEmpty() && emoji.isNotEmpty()) {
                        applyReactionLocally(groupId, targetMsgId, reactorKey, emoji, isRemoval)
                        Log.d("GroupManager", "🔥 Applied iOS reaction '$emoji' on message ${targetMsgId.take(8)} (removal=$isRemoval)")
                    }
                } catch (e: Exception) {
                    Log.w("GroupManager", "Failed to parse iOS reaction: ${e.message}")
                }
                return  // Don't store reaction as a regular message
            }
            
            // System/control payloads are not shown as visible messages
            val isSystemPayload = messageContent.startsWith("\uD83D\uDD17LINKS_VISIBILITY\uD83D\uDD17")  // link toggle
                    || messageContent.startsWith("\uD83D\uDD27ACTION\uD83D\uDD27")   // action messages
                    || messageContent.startsWith("\u2328\uFE0FTYPING\u2328\uFE0F")    // typing indicators
                    || messageContent.startsWith("{\"type\":\"member_sync")             // member sync broadcast
                    || messageContent.startsWith("{\"type\":\"sync_request")            // sync request
                    || messageContent.startsWith("{\"type\":\"group_update")            // group update
            
            if (isSystemPayload) {
                Log.d("GroupManager", "⏭️ Skipping system payload: ${messageContent.take(40)}")
                return
            }

            // Defensive filter: drop any protocol envelopes that look like a JSON object
            // with a "ciphertext" field OR the group-message shape (encryptedContent +
            // senderPublicKey), so they don't show up as raw JSON in the group chat.
            val looksLikeProtocolEnvelope = messageContent.trimStart().startsWith("{") &&
                (messageContent.contains("\"ciphertext\"") ||
                 (messageContent.contains("\"encryptedContent\"") && messageContent.contains("\"senderPublicKey\"")))
            if (looksLikeProtocolEnvelope) {
                Log.d("GroupManager", "⏭️ Skipping protocol envelope stored as group message: ${messageContent.take(60)}")
                return
            }

            // Parse media information if present
            var finalContent = messageContent
            var finalMediaType: com.jalvodor.messenger.data.model.MediaType? = null
            var finalMediaData: ByteArray? = null
            
            // Check if this is iOS media JSON format (JSON with type:"media" field)
            if (messageContent.trimStart().startsWith("{") && messageContent.contains("\"type\":\"media\"")) {
                try {
                    val iosMediaJson = JSONObject(messageContent)
                    val iosMediaTypeStr = iosMediaJson.optString("mediaType", "")
                    val iosMediaContentB64 = iosMediaJson.optString("content", "")
                    val iosCaption = iosMediaJson.optString("caption", "")
                    
                    // Extract media type mapping iOS → Android MediaType
                    finalContent = iosCaption  // Use caption as message content
                    finalMediaType = mapIOSMediaType(iosMediaTypeStr)
                    
                    // Decode media data
                    if (iosMediaContentB64.isNotEmpty()) {
                        finalMediaData = android.util.Base64.decode(iosMediaContentB64, android.util.Base64.DEFAULT)
                    }
                    Log.d("GroupManager", "📸 Parsed iOS media message: type=$iosMediaTypeStr → ${finalMediaType}, size=${finalMediaData?.size ?: 0}")
                } catch (e: Exception) {
                    Log.w("GroupManager", "Failed to parse iOS media JSON: ${e.message}")
                }
            }
            
            // Check for iOS location message format (📍LOCATION📍{json})
            if (finalMediaType == null && messageContent.startsWith("\uD83D\uDCCDLOCATION\uD83D\uDCCD")) {
                finalContent = messageContent  // Store as-is; parsed at render time
                finalMediaType = com.jalvodor.messenger.data.model.MediaType.LOCATION
                Log.d("GroupManager", "📍 Parsed iOS location message")
            }
            
            // Handle mediaType + separate mediaData field on the outer JSON
            if (finalMediaType == null) {
                val mediaTypeStr = json.optString("mediaType", "")
                if (mediaTypeStr.isNotEmpty()) {
                    finalMediaType = mapIOSMediaType(mediaTypeStr)
                }
                
                // Parse mediaData if present and not already parsed
                if (finalMediaData == null) {
                    val mediaDataB64 = json.optString("mediaData", "")
                    if (mediaDataB64.isNotEmpty()) {
                        try {
                            finalMediaData = android.util.Base64.decode(mediaDataB64, android.util.Base64.NO_WRAP)
                        } catch (e: Exception) {
                            finalMediaData = null
                        }
                    }
                }
            }
            
            // Check for duplicate message
            val existingMessages = _groupMessages.value[groupId] ?: emptyList()
            if (existingMessages.any { it.id == messageId }) {
                return  // Already have this message
            }
            
            // Create group message
            val groupMessage = GroupMessage(
                id = messageId,
                groupId = groupId,
                senderPublicKey = senderPublicKey,
                senderName = senderName,
                content = finalContent,
                timestamp = timestamp,
                isFromMe = false,
                mediaType = finalMediaType,
                mediaData = finalMediaData
            )
            
            // Add to group messages
            addMessageToGroup(groupId, groupMessage)
            
            // Update the last message in the groups list
            updateGroupConversations()
            
            // Save messages to persistent storage
            saveMessages()
            
            // Notify bot manager
            onGroupMessageForBots?.invoke(groupId, messageContent, senderPublicKey)
            
            // Show a notification unless the group is muted
            val currentGroup = _groups.value.find { it.id == groupId }
            if (currentGroup != null && currentGroup.isMuted == false) {
                // Show notification for new message
                val sanitizedContent = MessageSanitizer.sanitizeForDisplay(messageContent).toString().ifEmpty { "New message" }
                val previewContent = if (sanitizedContent.length > 50) {
                    sanitizedContent.take(50) + "..."
                } else {
                    sanitizedContent
                }
                showGroupMessageNotification(groupId, currentGroup.name, senderName, previewContent)
            }
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to parse group message: ${e.message}")
        }
    }
    
    /**
     * Handle group management updates
     */
    fun handleGroupUpdate(content: String, senderPublicKey: String) {
        if (!content.startsWith("\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2")) return
        
        try {
            val jsonStr = content.removePrefix("\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2")
            val json = JSONObject(jsonStr)
            
            val updateType = json.getString("type")
            
            when (updateType) {
                "created" -> handleGroupCreated(json, senderPublicKey)
                "updated" -> handleGroupInfoUpdated(json)
                "member_added" -> handleMemberAdded(json)
                "member_removed" -> handleMemberRemoved(json)
                "deleted" -> handleGroupDeletedNotification(json)
                "sync_request" -> handleGroupSyncRequest(json, senderPublicKey)
                "group_renamed" -> {
                    // iOS broadcasts group_renamed as a group update
                    val gId = json.optString("groupId", "")
                    val newName = json.optString("name", "")
                    if (gId.isNotEmpty() && newName.isNotEmpty()) {
                        applyiOSGroupUpdateBroadcast(gId, newName, null)
                    }
                }
                "admin_promoted" -> handleAdminPromoted(json)
                "admin_demoted" -> handleAdminDemoted(json)
                "key_rotation" -> handleKeyRotation(json)
                "reaction" -> handleReactionUpdate(json)
                // iOS read receipt
                "read_receipt" -> handleReadReceipt(json)
                // iOS message deletion — remove from our copy
                "message_deleted" -> handleMessageDeleted(json)
                else -> {}
            }
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to parse group update: ${e.message}")
        }
    }

    companion object {
        /**
         * Map iOS media type name to Android MediaType enum
         */
        fun mapIOSMediaType(iosValue: String): com.jalvodor.messenger.data.model.MediaType? {
            return when (iosValue.lowercase()) {
                "image", "photo" -> com.jalvodor.messenger.data.model.MediaType.IMAGE
                "video" -> com.jalvodor.messenger.data.model.MediaType.VIDEO
                "audio" -> com.jalvodor.messenger.data.model.MediaType.AUDIO
                "document" -> com.jalvodor.messenger.data.model.MediaType.DOCUMENT
                "location" -> com.jalvodor.messenger.data.model.MediaType.LOCATION
                else -> null
            }
        }
    }

}
