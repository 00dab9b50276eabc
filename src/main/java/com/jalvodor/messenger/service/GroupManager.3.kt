package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.VPSClient
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Manages group conversations — creation, membership, encryption, and message distribution.
 */
@Singleton
class GroupManager @Inject constructor(
    private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    private val crossPlatformMesh: CrossPlatformMesh
) {
    companion object {
        private const val TAG = "GroupManager"
        /** Prefix for group coordination payloads */
        private const val GROUP_PAYLOAD_PREFIX = "\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2"
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    /** Groups discovered but not yet joined. */
    private val _discoveredGroups = MutableStateFlow<List<DiscoveredGroup>>(emptyList())

    val discoveredGroups: StateFlow<List<DiscoveredGroup>> = _discoveredGroups.asStateFlow()

    /**
     * Groups are loaded before messages, and both finish before the count is logged.
     */
    init {
        loadGroups()
        loadMessages()
        Log.d(TAG, "Initialized with ${_groups.value.size} groups")
    }

    /**
     * Join a discovered group by creating a local Group entry and notifying the admin.
     */
    fun joinDiscoveredGroup(discovered: DiscoveredGroup) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Derive the shared group key at join time
        val derivedKey = deriveGroupKey(discovered.groupId)
        val newGroup = Group(
            id = discovered.groupId,
            name = discovered.groupName,
            creatorPublicKey = discovered.adminPublicKey,
            memberPublicKeys = listOf(discovered.adminPublicKey, myPublicKey).distinct(),
            adminPublicKeys = listOf(discovered.adminPublicKey),
            isCreator = false,
            sharedKey = derivedKey
        )

        val updated = _groups.value.toMutableList()
        // A group already held locally is left untouched. No notifications are sent and the
        // discovered entry is kept.
        if (updated.none { it.id == discovered.groupId }) {
            updated.add(newGroup)
            _groups.value = updated
            saveGroups()
            updateGroupConversations()

            // Remove from discovered list
            _discoveredGroups.value = _discoveredGroups.value.filter { it.groupId != discovered.groupId }

            // Runs on the IO scope with a SupervisorJob, so a failure here does not cancel other
            // launched work; sendGroupMessage's fan-out, for example, keeps running.
            scope.launch {
                // Notify the admin via mesh when reachable, and always via an IPFS envelope.
                val joinNotification = JSONObject().apply {
                    put("type", "member_added")
                    put("groupId", discovered.groupId)
                    put("memberPublicKey", myPublicKey)
                }.toString()
                val joinPayload = "$GROUP_PAYLOAD_PREFIX$joinNotification"
                // Reachability is checked once. When the admin is offline, only the IPFS envelope
                // is attempted.
                val peerReachable = crossPlatformMesh.isPeerReachable(discovered.adminPublicKey)
                // Send via mesh if reachable
                if (peerReachable) {
                    // Each send has its own try block, so a failed join notification still lets
                    // the sync request and the envelope go out.
                    try {
                        crossPlatformMesh.sendMessage(
                            recipientKey = discovered.adminPublicKey,
                            content = joinPayload,
                            messageId = "GROUP_UPDATE"
                        )
                        Log.d(TAG, "📡 Sent join notification to admin ${discovered.adminPublicKey.take(8)} via mesh")
                    } catch (e: Exception) {
                        Log.w(TAG, "Mesh join notification failed: ${e.message}")
                    }
                    // Also request full member list sync from admin
                    try {
                        val syncRequest = JSONObject().apply {
                            put("type", "member_sync_request")
                            put("groupId", discovered.groupId)
                            put("requesterPublicKey", myPublicKey)
                        }.toString()
                        crossPlatformMesh.sendMessage(
                            recipientKey = discovered.adminPublicKey,
                            content = "$GROUP_PAYLOAD_PREFIX$syncRequest",
                            messageId = "GROUP_UPDATE"
                        )
                        Log.d(TAG, "📡 Sent member_sync_request to admin via mesh")
                    } catch (e: Exception) {
                        Log.w(TAG, "Mesh sync request failed: ${e.message}")
                    }
                }
                // Also send encrypted envelope via IPFS
                try {
                    sendJoinEnvelopeToAdmin(newGroup, myPublicKey)
                } catch (e: Exception) {
                    Log.w(TAG, "Group join envelope failed: ${e.message}")
                }
            }
            Log.d(TAG, "Joined discovered group: ${discovered.groupName}")
        }
    }

    /**
     * Send an encrypted join notification to the group admin via IPFS.
     */
    private suspend fun sendJoinEnvelopeToAdmin(group: Group, myPublicKey: String) {
        // Converts Unix seconds to seconds since 2001-01-01 UTC, the reference date of Apple's
        // Core Foundation clock, as a fractional Double; for example 978307260.5 seconds since
        // 1970 becomes 60.5.
        val timestamp = System.currentTimeMillis() / 1000.0 - 978307200.0 // Apple epoch
        val messageId = UUID.randomUUID().toString()
        val joinText = "joined the group"

        // Build GroupMessage JSON
        val groupMessage = JSONObject().apply {
            put("id", messageId)
            put("groupId", group.id)
            put("senderPublicKey", myPublicKey)
            // The join text is only Base64-encoded here, not encrypted; confidentiality comes from
            // the AES-GCM envelope built below.
            put("encryptedContent", android.util.Base64.encodeToString(joinText.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP))
            put("timestamp", timestamp)
            put("isRead", false)
            put("messageChainIndex", 0)
        }
        val groupMessageBase64 = android.util.Base64.encodeToString(
            groupMessage.toString().toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP
        )

        // Build inner envelope payload
        val envelope = JSONObject().apply {
            put("type", "group_message")
            put("id", messageId)
            put("groupId", group.id)
            put("senderKey", myPublicKey)
            // Only the group creator is a recipient, so this envelope reaches the admin and no
            // other member.
            put("recipientKeys", JSONArray(listOf(group.creatorPublicKey)))
            put("timestamp", timestamp)
            put("content", groupMessageBase64)
            put("hasMedia", false)
            put("mediaType", JSONObject.NULL)
            put("chainIndex", 0)
        }

        // Encrypt with group envelope key
        val groupKey = deriveGroupKey(group.id)
        val envelopeKey = deriveGroupEnvelopeKey(groupKey)
        val envelopeData = envelope.toString().toByteArray(Charsets.UTF_8)

        // A fresh random 12-byte nonce for every envelope, because GCM must never reuse a nonce
        // under the same key; here the key is the same for every join to this group.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(envelopeKey, "AES")
        // A 128-bit tag is appended to the ciphertext by doFinal, so the Base64 "envelope" field
        // carries ciphertext followed by the 16-byte tag.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
        val ctPlusTag = cipher.doFinal(envelopeData)

        val encryptedPayload = JSONObject().apply {
            put("v", 2)
            put("envelope", android.util.Base64.encodeToString(ctPlusTag, android.util.Base64.NO_WRAP))
            put("nonce", android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP))
            // The hint holds only the first four characters of the group id, or the whole id if it
            // is shorter.
            put("hint", group.id.take(4))
        }

        // Upload to IPFS and notify VPS queue for admin
        val ipfsCID = vpsClient.uploadToIPFS(encryptedPayload.toString()) ?: return
        vpsClient.notifyVPSQueue(group.creatorPublicKey, ipfsCID)
        Log.d(TAG, "📦 Sent join group envelope to admin ${group.creatorPublicKey.take(8)} via IPFS")
    }

    /** Send a message to all group members */
    fun sendGroupMessage(groupId: String, content: String, mediaType: MediaType? = null, mediaData: ByteArray? = null) {
        // An unknown group id makes this a silent no-op, with nothing stored and nothing sent.
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

        val message = GroupMessage(
            id = UUID.randomUUID().toString(),
            groupId = groupId,
            senderPublicKey = myPublicKey,
            senderDisplayName = "Me",
            content = content,
            timestamp = System.currentTimeMillis(),
            isCurrentUser = true,
            mediaType = mediaType,
            mediaData = mediaData
        )

        // The message is stored and saved locally before any network send, so it shows up even if
        // delivery to members fails.
        addMessageToGroup(groupId, message)
        updateGroupConversations()
        saveMessages()

        // Fan out to members in the background
        scope.launch {
            sendMessageToMembers(group, message)
        }
    }

    /**
     * A discovered group that can be joined.
     */
    data class DiscoveredGroup(
        val groupId: String,
        val groupName: String,
        val adminPublicKey: String,
    )
}
