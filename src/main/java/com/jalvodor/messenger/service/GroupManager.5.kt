package com.jalvodor.messenger.service

import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.VPSClient
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    private val crossPlatformMesh: CrossPlatformMesh
) {
    companion object {
        private const val TAG = "GroupManager"

        // GROUP_UPDATE message prefixes
        private const val GROUP_UPDATE_MARKER = "📢GROUP_UPDATE📢"

        /**
         * Map iOS mediaType string to Android MediaType
         */
        fun mapIOSMediaType(iosValue: String): MediaType? {
            // Matching ignores case, so "Photo" and "IMAGE" both map to IMAGE; unknown values give
            // null.
            return when (iosValue.lowercase()) {
                "image", "photo" -> MediaType.IMAGE
                "audio" -> MediaType.AUDIO
                "video" -> MediaType.VIDEO
                "document" -> MediaType.DOCUMENT
                "location" -> MediaType.LOCATION
                else -> null
            }
        }
    }

    // Resolves a sender's public key to a contact alias
    private var contactAliasResolver: ((String) -> String?)? = null

    /**
     * SupervisorJob keeps one failed send coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    // Messages of each group, keyed by group id
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())

    /**
     * Request group sync from peers
     * Asks peers to send us any groups we're a member of that we might be missing
     */
    fun requestGroupSync(peers: List<String>) {
        scope.launch {
            val myPublicKey = cryptoManager.getPublicKeyString()

            // Build the sync request
            val requestJson = JSONObject().apply {
                put("type", "sync_request")
                put("requesterKey", myPublicKey)
            }

            // Every group control message is the marker followed by the JSON text, so receivers
            // can tell it apart from chat text.
            val content = "$GROUP_UPDATE_MARKER$requestJson"

            // Send via VPS
            if (peers.isNotEmpty()) {
                Log.d(TAG, "🔄 Sending group sync request via VPS to ${peers.size} peer(s)")
                peers.forEach { peer ->
                    try {
                        vpsClient.sendMessage(peer, content)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to send sync request to ${peer.take(8)}: ${e.message}")
                    }
                }
            }

            // Also try mesh
            try {
                // Mesh is tried after VPS whether or not any VPS send worked; a failure here is
                // logged at debug level only.
                crossPlatformMesh.broadcastToAllPeers(content, "GROUP_UPDATE")
                Log.d(TAG, "🔄 Broadcast group sync request via mesh to ${crossPlatformMesh.getConnectedPeers().value.size} peer(s)")
            } catch (e: Exception) {
                // Mesh may not be available
                Log.d(TAG, "Mesh broadcast not available: ${e.message}")
            }
        }
    }

    /**
     * Explicitly request group state sync from all group members
     */
    fun requestGroupStateSync(groupId: String) {
        // An unknown group id makes this a silent no-op.
        val group = _groups.value.find { it.id.equals(groupId, ignoreCase = true) } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

        val requestJson = JSONObject().apply {
            put("type", "sync_request")
            put("requesterKey", myPublicKey)
            put("groupId", groupId)
        }

        val content = "$GROUP_UPDATE_MARKER$requestJson"

        scope.launch {
            // Ask every other member of the group for its current state
            for (member in group.memberPublicKeys) {
                // Skip ourselves so the request only goes to other members.
                if (member == myPublicKey) continue
                try {
                    vpsClient.sendMessage(member, content)
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send state sync request to ${member.take(8)}: ${e.message}")
                }
            }
        }
    }

    /**
     * Handle group sync request - send groups the requester should be a member of.
     */
    private fun handleGroupSyncRequest(json: JSONObject, senderPublicKey: String) {
        val claimedKey = json.optString("requesterKey", "")
        // An empty requesterKey is accepted and the sender key is used; a non-empty key that
        // differs from the transport sender is dropped, so a peer cannot request another member's
        // groups.
        if (claimedKey.isNotEmpty() && claimedKey != senderPublicKey) {
            Log.w(TAG, "Ignoring sync request: requester ${claimedKey.take(8)} does not match sender ${senderPublicKey.take(8)}")
            return
        }
        // Always reply to the transport sender, never to a key taken from the payload.
        val requesterKey = senderPublicKey

        scope.launch {
            // Find all groups where the requester is a member
            val groupsForRequester = _groups.value.filter { group ->
                group.memberPublicKeys.contains(requesterKey)
            }

            Log.d(TAG, "🔄 Sync request from ${requesterKey.take(8)}...: found ${groupsForRequester.size} group(s)")

            // Send each group to the requester
            for (group in groupsForRequester) {
                // Each group is sent as a "created" update so the requester can build the full
                // group from one message.
                val updateJson = JSONObject().apply {
                    put("type", "created")
                    put("groupId", group.id)
                    put("name", group.name)
                    put("description", group.description)
                    put("creatorPublicKey", group.creatorPublicKey)
                    put("members", JSONArray(group.memberPublicKeys))
                    put("admins", JSONArray(group.adminPublicKeys))
                    put("isPublic", group.isPublic)

                    // The group encryption key is sent in the payload only when present; groups
                    // without one are sent with no encryptionKey field.
                    group.encryptionKey?.let { keyData ->
                        put("encryptionKey", Base64.encodeToString(keyData, Base64.NO_WRAP))
                    }

                    group.groupImage?.let { imageData ->
                        put("groupImage", Base64.encodeToString(imageData, Base64.NO_WRAP))
                    }
                }

                val content = "$GROUP_UPDATE_MARKER$updateJson"

                try {
                    vpsClient.sendMessage(requesterKey, content)
                    Log.d(TAG, "🔄 Sent group '${group.name}' to ${requesterKey.take(8)}...")
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send sync response for '${group.name}': ${e.message}")
                }
            }
        }
    }

    /**
     * Re-announce that we're still an active member of all public groups.
     */
    fun reannounceGroupMembership() {
        val myPublicKey = cryptoManager.getPublicKeyString()
        val publicGroups = _groups.value.filter { it.isPublic }
        // Nothing to announce, so no coroutine is started.
        if (publicGroups.isEmpty()) return

        scope.launch {
            for (group in publicGroups) {
                val announceJson = JSONObject().apply {
                    // Sent as "joined" so members that dropped us re-add our key.
                    put("type", "joined")
                    put("groupId", group.id)
                    put("memberPublicKey", myPublicKey)
                }

                val content = "$GROUP_UPDATE_MARKER$announceJson"

                for (member in group.memberPublicKeys) {
                    if (member == myPublicKey) continue
                    try {
                        vpsClient.sendMessage(member, content)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to re-announce membership to ${member.take(8)}: ${e.message}")
                    }
                }
            }
        }
    }

    /**
     * Post a system message in a group.
     */
    private fun postSystemMessage(groupId: String, text: String) {
        val message = GroupMessage(
            id = UUID.randomUUID().toString(),
            groupId = groupId,
            senderPublicKey = "system",
            senderName = "system",
            content = text,
            timestamp = System.currentTimeMillis(),
            isFromMe = false
        )
        // The message is added and saved right away, with no update to group conversations.
        addMessageToGroup(groupId, message)
        saveMessages()
    }

    /** Refresh sender names of received group messages from contact aliases */
    fun refreshAllSenderNames() {
        val resolver = contactAliasResolver ?: return
        var anyChanged = false
        // A copy is edited and then assigned as a whole so collectors of the state flow see one
        // new map, not in-place changes.
        val current = _groupMessages.value.toMutableMap()
        for ((groupId, msgs) in current) {
            current[groupId] = msgs.map { msg ->
                if (msg.isFromMe || msg.senderPublicKey.startsWith("bot:") || msg.senderPublicKey == "system") return@map msg
                // Name order: contact alias first, then the stored name unless empty or "Unknown",
                // then the first 8 characters of the key. A resolver that throws counts as no
                // alias.
                val name = runCatching { resolver(msg.senderPublicKey) }.getOrNull() ?: msg.senderName.takeIf { it.isNotEmpty() && it != "Unknown" } ?: msg.senderPublicKey.take(8)
                if (name != msg.senderName) {
                    anyChanged = true
                    msg.copy(senderName = name)
                } else msg
            }
        }
        // Writing back, saving and refreshing conversations happen only when at least one name
        // changed, so repeated calls with no new aliases cost no disk write.
        if (anyChanged) {
            _groupMessages.value = current
            saveMessages()
            updateGroupConversations()
        }
    }

    /**
     * Mark all messages in a group as read.
     */
    fun markGroupMessagesAsRead(groupId: String) {
        val currentMessages = _groupMessages.value.toMutableMap()
        val groupMsgs = currentMessages[groupId]?.toMutableList() ?: return
        var changed = false
        for (i in groupMsgs.indices) {
            // Own messages are skipped since they never count as unread.
            if (!groupMsgs[i].isRead && !groupMsgs[i].isFromMe) {
                groupMsgs[i] = groupMsgs[i].copy(isRead = true)
                changed = true
            }
        }
        // Only assign, save and refresh when something flipped to read, so opening an already-read
        // group does no work.
        if (changed) {
            currentMessages[groupId] = groupMsgs
            _groupMessages.value = currentMessages
            saveMessages()
            updateGroupConversations()
        }
    }

    /**
     * Add a message to a group's message list
     */
    private fun addMessageToGroup(groupId: String, message: GroupMessage) {
        val currentMessages = _groupMessages.value.toMutableMap()
        val groupMsgs = currentMessages[groupId]?.toMutableList() ?: mutableListOf()
        groupMsgs.add(message)
        // Sorting after every insert keeps each group's list in timestamp order even when messages
        // arrive out of order; equal timestamps keep insertion order since sortBy is stable.
        groupMsgs.sortBy { it.timestamp }
        currentMessages[groupId] = groupMsgs
        _groupMessages.value = currentMessages
    }
}
