/*
 * Keeps the device's group chats: a list of groups and a per-group message map, each held in a
 * state flow, persisted as JSON strings in a private preferences file and loaded at construction.
 * Local actions such as creating, editing, membership changes, pins, reactions, deletions and
 * admin changes update the flows and save them. They then send notices to the other members in
 * background coroutines over the relay client, the cross-platform mesh or IPFS. Incoming traffic
 * enters through handleIncomingGroupEnvelope, handleIncomingGroupMessage and handleGroupUpdate,
 * which recognise text by literal prefixes, parse its JSON and feed the same mutation helpers.
 * Mutations replace the whole list or map in a flow rather than editing it in place, and most are
 * followed by updateGroupConversations so the derived conversation list tracks both. Message
 * envelopes are sealed with AES-GCM under a key derived only from the group id.
 */
package com.jalvodor.messenger.service

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.RingtoneManager
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.CrossPlatformPeer
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.ui.MainActivity
import com.jalvodor.messenger.util.MessageSanitizer
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Manages group conversations — creation, membership, encryption, and message distribution.
 */
@Singleton
class GroupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    // Optional callback to notify bot manager when group messages are received
    var onGroupMessageForBots: ((String, String, String) -> Unit)? = null,
    // Contact alias resolver — looks up a contact's alias by their public key.
    var contactAliasResolver: ((String) -> String?)? = null,
    private val crossPlatformMesh: CrossPlatformMesh
) {
    /**
     * Prefixes mark what kind of payload a text carries; receivers strip them before parsing the
     * JSON that follows.
     */
    companion object {
        private const val TAG = "GroupManager"
        /**
         * Put back in front of decrypted message content by handleIncomingGroupEnvelope so the
         * text passes handleIncomingGroupMessage's prefix check.
         */
        private const val GROUP_MESSAGE_PREFIX = "👥GROUP_MESSAGE👥"

        /**
         * Holds the same text as GROUP_UPDATE_MARKER; handleIncomingGroupEnvelope uses it to
         * rebuild an update string for handleGroupUpdate.
         */
        const val GROUP_UPDATE_PREFIX = "📢GROUP_UPDATE📢"
        const val LOCATION_PREFIX = "📍LOCATION📍"
        private const val REACTION_PREFIX = "🔥REACTION🔥"
        /** Prefix for group coordination payloads */
        private const val GROUP_PAYLOAD_PREFIX = "\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2"

        // GROUP_UPDATE message prefixes
        private const val GROUP_UPDATE_MARKER = "📢GROUP_UPDATE📢"

        /**
         * Map iOS mediaType string to Android MediaType
         */
        fun mapIOSMediaType(iosValue: String): MediaType? {
            // The value is lowercased first, so "PHOTO", "Photo" and "image" all give IMAGE. Any
            // other value, including an empty string, gives null, which callers treat as "no media
            // type".
            return when (iosValue.lowercase()) {
                "image", "photo" -> MediaType.IMAGE
                "audio" -> MediaType.AUDIO
                "video" -> MediaType.VIDEO
                "document" -> MediaType.DOCUMENT
                "location" -> MediaType.LOCATION
                else -> null
            }
        }

        /**
         * Expects a JSON array of objects with a "publicKey" field. Entries whose key is missing
         * or empty are dropped, so [{"publicKey":"A"},{"x":1}] gives ["A"]. Any parse error, such
         * as a non-array input or a non-object element, makes the whole result empty rather than
         * partial.
         */
        private fun parseMemberKeys(membersJson: String?): List<String> {
            if (membersJson.isNullOrEmpty()) return emptyList()
            return try {
                val arr = org.json.JSONArray(membersJson)
                (0 until arr.length()).mapNotNull { i ->
                    arr.getJSONObject(i).optString("publicKey", "").takeIf { it.isNotEmpty() }
                }
            } catch (e: Exception) { emptyList() }
        }

        /**
         * Same input shape as parseMemberKeys, but keeps only entries with "isAdmin": true. An
         * empty result makes applyiOSGroupUpdateBroadcast keep the stored admin list.
         */
        private fun parseAdminKeys(membersJson: String?): List<String> {
            if (membersJson.isNullOrEmpty()) return emptyList()
            return try {
                val arr = org.json.JSONArray(membersJson)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.getJSONObject(i)
                    if (obj.optBoolean("isAdmin", false)) obj.optString("publicKey", "").takeIf { it.isNotEmpty() } else null
                }
            } catch (e: Exception) { emptyList() }
        }
    }

    // Coroutine scope for GroupManager
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // State
    // All groups this user is a member of
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    /**
     * Replaced with a fresh list on every change, so collectors are notified and never see a list
     * that is being edited.
     */
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    // Messages for each group. Key is group ID, value is list of messages.
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    /**
     * Each group's list is kept sorted by timestamp, both by addMessageToGroup and after loading.
     */
    val groupMessages: StateFlow<Map<String, List<GroupMessage>>> = _groupMessages.asStateFlow()

    /**
     * Derived from groups and messages; rebuilt only by updateGroupConversations, never edited
     * directly.
     */
    private val _groupConversations = MutableStateFlow<List<GroupConversation>>(emptyList())
    val groupConversations: StateFlow<List<GroupConversation>> = _groupConversations.asStateFlow()

    /** Groups discovered but not yet joined. */
    private val _discoveredGroups = MutableStateFlow<List<DiscoveredGroup>>(emptyList())
    /**
     * Filled by mesh ads for groups not held here. joinDiscoveredGroup removes an entry once its
     * group is joined.
     */
    val discoveredGroups: StateFlow<List<DiscoveredGroup>> = _discoveredGroups.asStateFlow()

    /**
     * Holds two keys: "groups_data" (a JSON array of groups) and "group_messages_data" (a JSON
     * object mapping group id to a message array).
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("groups", Context.MODE_PRIVATE)

    /**
     * Created at construction; holds media payloads above 100000 bytes that saveMessages moves out
     * of the preferences JSON.
     */
    private val mediaDir = File(context.filesDir, "group_media").also { it.mkdirs() }

    /**
     * Groups and messages are loaded before discovery starts, so the membership check in the ad
     * callback sees stored groups.
     *
     * Groups are loaded before messages, and both finish before the count is logged.
     */
    init {
        // loadGroups also calls loadMessages and updateGroupConversations when a groups key is
        // stored.
        loadGroups()
        // Needed when no groups are stored: loadGroups then returns before its own loadMessages
        // call, and messages kept under group ids would otherwise stay unloaded.
        loadMessages()
        Log.d(TAG, "Initialized with ${_groups.value.size} groups")
        setupCrossPlatformGroupDiscovery()
        // Only logs newly connected peers; no sync is started from here.
        setupPeerConnectSync()
    }

    // Read receipt batching: groupId -> set of messageIds pending flush
    private val pendingReadReceipts = mutableMapOf<String, MutableSet<String>>()
    /**
     * At most one pending flush job per group; broadcastReadReceipt cancels and replaces it on
     * every new receipt.
     */
    private val readReceiptFlushJobs = mutableMapOf<String, Job>()
    /**
     * Debounce window: receipts for the same group that arrive less than 2000 ms apart are sent
     * together in one batch.
     */
    private val READ_RECEIPT_DELAY_MS = 2000L // 2 seconds batch delay

    /**
     * The file name comes from the message id, so saving the same message again overwrites its
     * file. saveMessages catches the IOException and then writes no media field for that message.
     */
    @Throws(IOException::class)
    private fun saveMediaToFile(messageId: String, data: ByteArray): String {
        val file = File(mediaDir, "$messageId.media")
        file.writeBytes(data)
        return file.absolutePath
    }

    /**
     * Returns null when the file is missing or cannot be read, so the message loads without its
     * media rather than failing.
     */
    private fun loadMediaFromFile(path: String): ByteArray? {
        return try {
            File(path).takeIf { it.exists() }?.readBytes()
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Set up listener for incoming PublicGroupAd from other platforms.
     * Also broadcasts our own public groups periodically.
     */
    private fun setupCrossPlatformGroupDiscovery() {
        // groupId, groupName and adminPublicKey are required; getString throws when one is
        // missing, and the catch below logs and ignores the ad.
        crossPlatformMesh.addGroupAdCallback { adJson ->
            try {
                val json = JSONObject(adJson)
                val groupId = json.getString("groupId")
                val groupName = json.getString("groupName")
                val adminPublicKey = json.getString("adminPublicKey")
                val memberCount = json.optInt("memberCount", 1)
                val avatar = if (json.isNull("avatar")) null else json.optString("avatar")
                // Ads built by broadcastPublicGroupsViaMesh carry seconds since the Apple
                // reference date as a double, which optLong truncates. Only a missing field falls
                // back to current epoch milliseconds, so the unit here depends on the sender.
                val timestamp = json.optLong("timestamp", System.currentTimeMillis())

                // Skip if we're already a member of this group
                if (_groups.value.any { it.id.equals(groupId, ignoreCase = true) }) {
                    return@addGroupAdCallback
                }

                val discovered = DiscoveredGroup(
                    groupId,
                    groupName,
                    adminPublicKey,
                    memberCount,
                    avatar,
                    timestamp
                )

                val current = _discoveredGroups.value.toMutableList()
                // Matched by exact id, so a repeated ad replaces the older entry in place. For
                // example, a second ad for the same group with memberCount 5 overwrites the first
                // one's 3 without moving it in the list.
                val idx = current.indexOfFirst { it.groupId == groupId }
                if (idx >= 0) current[idx] = discovered else current.add(discovered)
                _discoveredGroups.value = current

                Log.d(TAG, "📡 Discovered cross-platform group: $groupName (from ${adminPublicKey.take(8)}...)")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to parse PublicGroupAd: ${e.message}")
            }
        }

        // Periodically broadcast our own public groups
        scope.launch {
            // First broadcast 5 s after construction, then every 30 s. The loop ends when cleanup
            // cancels the scope.
            delay(5000)
            while (isActive) {
                broadcastPublicGroupsViaMesh()
                delay(30000) // Re-broadcast every 30 seconds
            }
        }
    }

    /**
     * Watches the connected mesh peers and detects newly connected ones.
     */
    private fun setupPeerConnectSync() {
        scope.launch {
            // Track previously seen peers to detect new connections
            var previousPeers: Set<CrossPlatformPeer> = emptySet()
            // Collects for as long as the scope lives; each emission is the full set of connected
            // peers.
            crossPlatformMesh.connectedPeers.collect { peers ->
                val currentPeers = peers.toSet()
                // Set difference. For example, previous {A, B} and current {B, C} give new {C};
                // peers that disconnected are not reported.
                val newPeers = currentPeers - previousPeers
                previousPeers = currentPeers

                if (newPeers.isNotEmpty()) {
                    Log.d(TAG, "🔄 ${newPeers.size} newly connected peer(s)")
                }
            }
        }
    }

    /**
     * Broadcast our public groups via cross-platform mesh
     */
    private fun broadcastPublicGroupsViaMesh() {
        // Only public groups are advertised; with none, nothing is sent.
        val publicGroups = _groups.value.filter { it.isPublic }
        if (publicGroups.isEmpty()) return

        val myPublicKey = cryptoManager.getPublicKeyString()
        for (group in publicGroups) {
            try {
                val adJson = JSONObject().apply {
                    put("groupId", group.id)
                    put("groupName", group.name)
                    // The creator is advertised as admin, and joinDiscoveredGroup later sends its
                    // join notice to that key.
                    put("adminPublicKey", group.creatorPublicKey)
                    put("memberCount", group.memberPublicKeys.size)
                    put("avatar", JSONObject.NULL)
                    // Seconds relative to the Mac reference date (2001-01-01 UTC)
                    put("timestamp", (System.currentTimeMillis() / 1000.0) - 978307200.0)
                }
                // Each group is broadcast separately under the "PUBLIC_GROUP_AD" label, and one
                // group's failure does not stop the rest.
                crossPlatformMesh.broadcastToAllPeers(adJson.toString(), "PUBLIC_GROUP_AD")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to broadcast group ad: ${e.message}")
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class)
    fun createGroup(
        name: String,
        description: String = "",
        memberPublicKeys: List<String>,
        isPublic: Boolean = false,
        adminOnly: Boolean = false
    ): Group {
        // The creator's own key is added to members and admins below, so the creator is always
        // both.
        val myPublicKey = cryptoManager.getPublicKeyString()

        // A random 256-bit key stored as the group's encryptionKey and sent in the creation
        // notice. sendMessageToMembers and sendGroupUpdateToMembers seal envelopes with
        // deriveGroupKey instead.
        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(256)
        val groupKeyBytes = keyGenerator.generateKey().encoded

        // For example, members [A, B, A] created by M give memberPublicKeys [A, B, M]. With
        // adminOnly the same list becomes the admins; otherwise only M is admin.
        val group = Group(
            id = UUID.randomUUID().toString(),
            name = name,
            description = description,
            creatorPublicKey = myPublicKey,
            memberPublicKeys = (memberPublicKeys + myPublicKey).distinct(),
            // An admin-only group is one whose members are all admins.
            adminPublicKeys = if (adminOnly) (memberPublicKeys + myPublicKey).distinct() else listOf(myPublicKey),
            encryptionKey = groupKeyBytes,
            createdAt = System.currentTimeMillis(),
            isPublic = isPublic
        )

        // A new list is assigned rather than the old one edited, so collectors of groups see the
        // change.
        val currentGroups = _groups.value.toMutableList()
        currentGroups.add(group)
        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()

        // The creation notice carries the full member list and key, and goes to every member
        // except the creator through the relay.
        scope.launch { notifyGroupCreated(group) }
        // Advertises a new public group at once instead of waiting for the next 30 s broadcast.
        if (isPublic) broadcastPublicGroupsViaMesh()

        // Logs the member count after de-duplication, which includes the creator.
        Log.d(TAG, "Created group: ${group.name} with ${group.memberPublicKeys.size} members")
        return group
    }

    /**
     * Update group settings (name, description, image).
     */
    fun updateGroup(
        groupId: String,
        name: String? = null,
        description: String? = null,
        groupImage: ByteArray? = null
    ) {
        // A null argument keeps the old value, while an empty string replaces it. An unknown
        // groupId leaves everything unchanged and sends nothing.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            val updated = group.copy(
                name = name ?: group.name,
                description = description ?: group.description,
                groupImage = groupImage ?: group.groupImage,
                lastActivity = System.currentTimeMillis()
            )
            currentGroups[index] = updated
            _groups.value = currentGroups
            saveGroups()
            updateGroupConversations()

            // Notify members about the update
            scope.launch {
                // notifyGroupUpdated sends name and description only; a changed image stays on
                // this device.
                notifyGroupUpdated(updated)
            }
        }
    }

    /**
     * Add a member to a group
     */
    fun addMember(groupId: String, memberPublicKey: String) {
        // An unknown group or a key that is already a member changes nothing, and then no key is
        // sent.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            if (!group.memberPublicKeys.contains(memberPublicKey)) {
                val updated = group.copy(
                    memberPublicKeys = group.memberPublicKeys + memberPublicKey,
                    lastActivity = System.currentTimeMillis()
                )
                currentGroups[index] = updated
                _groups.value = currentGroups
                saveGroups()
                updateGroupConversations()

                // Members are shown by the first 8 characters of their key followed by "...".
                val who = memberPublicKey.take(8) + "..."
                postSystemMessage(groupId, "$who joined the group")

                // Send the group key to the new member
                scope.launch {
                    // Uses the updated group, so the key message sent to the newcomer already
                    // lists them as a member.
                    sendGroupKeyToMember(updated, memberPublicKey)
                }
            }
        }
    }

    /**
     * Remove a member from a group (also drops them from the admin list)
     */
    fun removeMember(groupId: String, memberPublicKey: String) {
        // The key is removed from both members and admins, so a removed admin loses admin rights
        // in this copy.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            val myPublicKey = cryptoManager.getPublicKeyString()
            // Leaving is detected by comparing the removed key with this device's own key.
            val isSelfLeaving = memberPublicKey == myPublicKey
            val updatedMembers = group.memberPublicKeys.filter { it != memberPublicKey }
            val updatedAdmins = group.adminPublicKeys.filter { it != memberPublicKey }

            val updated = group.copy(
                memberPublicKeys = updatedMembers,
                adminPublicKeys = updatedAdmins,
                lastActivity = System.currentTimeMillis()
            )
            currentGroups[index] = updated
            _groups.value = currentGroups
            saveGroups()
            updateGroupConversations()

            // The wording differs for self-removal: "You left the group" versus, for example,
            // "AbCdEfGh... left the group".
            val who = if (isSelfLeaving) "You" else memberPublicKey.take(8) + "..."
            postSystemMessage(groupId, "$who left the group")

            // Tell the remaining members, then rotate the group key
            scope.launch {
                // Sent to the updated group, so the removed member is not among the recipients.
                // Its receivers accept it only from an admin or from the member removing
                // themselves.
                sendGroupUpdateToMembers(updated, JSONObject().apply {
                    put("type", "member_removed")
                    put("groupId", groupId)
                    put("memberPublicKey", memberPublicKey)
                })
                // Runs after the notice in the same coroutine, so members learn of the removal
                // before the new key arrives.
                rotateGroupKey(updated)
            }
        }
    }

    /**
     * Leave a group
     */
    fun leaveGroup(groupId: String) {
        // An unknown groupId makes removeMember do nothing, and the removal below then matches
        // nothing.
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Runs first so the leave is saved and posted as "You left the group"; its notice and key
        // rotation reach the remaining members from the group as it stood, after it is dropped here.
        removeMember(groupId, myPublicKey)

        // Remove group locally
        val currentGroups = _groups.value.toMutableList()
        // Removes the group only when this device's key is no longer listed, which removeMember
        // has just ensured. Stored messages for the group stay in the messages map.
        currentGroups.removeAll { it.id == groupId && !it.memberPublicKeys.contains(myPublicKey) }
        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Pin a message to the group
     */
    fun pinMessage(groupId: String, messageId: String) {
        // A group holds one pinned message; pinning another replaces the previous one.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            currentGroups[index] = currentGroups[index].copy(
                pinnedMessageId = messageId,
                lastActivity = System.currentTimeMillis()
            )
            _groups.value = currentGroups
            saveGroups()
            // Every member's device posts its own copy of this notice; nothing is sent to other
            // members.
            postSystemMessage(groupId, "A message was pinned")
        }
    }

    /**
     * Unpin message
     */
    fun unpinMessage(groupId: String) {
        // Unlike pinMessage, no system message is posted.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            currentGroups[index] = currentGroups[index].copy(
                pinnedMessageId = null,
                lastActivity = System.currentTimeMillis()
            )
            _groups.value = currentGroups
            saveGroups()
        }
    }

    /**
     * Delete a group (admin only)
     */
    fun deleteGroup(groupId: String) {
        // An unknown group returns quietly.
        val currentGroups = _groups.value.toMutableList()
        val group = currentGroups.find { it.id == groupId } ?: return

        // Check if admin
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Only a key listed as admin in the local copy may delete; others get a warning log and no
        // change.
        if (!group.adminPublicKeys.contains(myPublicKey)) {
            Log.w(TAG, "Cannot delete group: not an admin")
            return
        }

        // Notify group members before deleting
        scope.launch {
            // The group object was captured before removal, so the notice still reaches every
            // member although the local entry is gone by the time the coroutine runs.
            notifyGroupDeleted(group)
        }

        // Only the group entry is removed; its messages stay in the messages map and in storage.
        currentGroups.removeAll { it.id == groupId }
        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Join a discovered group by creating a local Group entry and notifying the admin.
     */
    fun joinDiscoveredGroup(discovered: DiscoveredGroup) {
        // deriveGroupKey depends only on the group id, so the joiner gets the same key as every
        // other holder of the id without any exchange.
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Derive the shared group key at join time
        val derivedKey = deriveGroupKey(discovered.groupId)
        val newGroup = Group(
            id = discovered.groupId,
            name = discovered.groupName,
            creatorPublicKey = discovered.adminPublicKey,
            memberPublicKeys = listOf(discovered.adminPublicKey, myPublicKey).distinct(),
            adminPublicKeys = listOf(discovered.adminPublicKey),
            encryptionKey = derivedKey
        )

        val updated = _groups.value.toMutableList()
        // Joining a group whose exact id is already held does nothing, and no notices are sent.
        if (updated.none { it.id == discovered.groupId }) {
            updated.add(newGroup)
            _groups.value = updated
            saveGroups()
            updateGroupConversations()

            // Remove from discovered list
            _discoveredGroups.value = _discoveredGroups.value.filter { it.groupId != discovered.groupId }

            scope.launch {
                // Notify the admin via mesh when reachable, and always via an IPFS envelope.
                val joinNotification = JSONObject().apply {
                    put("type", "member_added")
                    put("groupId", discovered.groupId)
                    put("memberPublicKey", myPublicKey)
                }.toString()
                val joinPayload = "$GROUP_PAYLOAD_PREFIX$joinNotification"
                // Reachability is checked once; both mesh sends below are skipped when the admin
                // is not reachable.
                val peerReachable = crossPlatformMesh.isPeerReachable(discovered.adminPublicKey)
                // Send via mesh if reachable
                if (peerReachable) {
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
                    // The admin's device decodes this as an ordinary group message whose text is
                    // "joined the group", shown from the joiner.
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
        // Seconds since the Apple reference date. For example, 1,700,000,000,000 ms gives
        // 1,700,000,000 s, minus 978,307,200, which is 721,692,800.
        val timestamp = System.currentTimeMillis() / 1000.0 - 978307200.0 // Apple epoch
        val messageId = UUID.randomUUID().toString()
        val joinText = "joined the group"

        // Build GroupMessage JSON
        val groupMessage = JSONObject().apply {
            put("id", messageId)
            put("groupId", group.id)
            put("senderPublicKey", myPublicKey)
            // Plain text in Base64. The receiver's last fallback in handleIncomingGroupMessage
            // decodes it back to "joined the group".
            put("encryptedContent", android.util.Base64.encodeToString(joinText.toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP))
            put("timestamp", timestamp)
            put("isRead", false)
            put("messageChainIndex", 0)
        }
        // The whole message JSON is Base64'd into the envelope's "content" field, as
        // handleIncomingGroupEnvelope expects.
        val groupMessageBase64 = android.util.Base64.encodeToString(
            groupMessage.toString().toByteArray(Charsets.UTF_8), android.util.Base64.NO_WRAP
        )

        // Build inner envelope payload
        val envelope = JSONObject().apply {
            put("type", "group_message")
            put("id", messageId)
            put("groupId", group.id)
            put("senderKey", myPublicKey)
            // Only the creator is listed as recipient, matching the single queue notice below.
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

        // A fresh 12-byte random nonce per envelope. doFinal appends the 128-bit tag to the
        // ciphertext, and the receiver's GCM check rejects any change to either.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val keySpec = SecretKeySpec(envelopeKey, "AES")
        cipher.init(Cipher.ENCRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
        val ctPlusTag = cipher.doFinal(envelopeData)

        val encryptedPayload = JSONObject().apply {
            put("v", 2)
            put("envelope", android.util.Base64.encodeToString(ctPlusTag, android.util.Base64.NO_WRAP))
            put("nonce", android.util.Base64.encodeToString(nonce, android.util.Base64.NO_WRAP))
            // The first four characters of the group id let the receiver narrow which held groups
            // to try.
            put("hint", group.id.take(4))
        }

        // Upload to IPFS and notify VPS queue for admin
        val ipfsCID = vpsClient.uploadToIPFS(encryptedPayload.toString()) ?: return
        // Tells the relay queue for the creator's key which IPFS object to fetch.
        vpsClient.notifyVPSQueue(group.creatorPublicKey, ipfsCID)
        Log.d(TAG, "📦 Sent join group envelope to admin ${group.creatorPublicKey.take(8)} via IPFS")
    }

    /** Send a message to all group members */
    fun sendGroupMessage(groupId: String, content: String, mediaType: MediaType? = null, mediaData: ByteArray? = null) {
        // An unknown group id sends nothing and stores nothing.
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

        // Stored with senderName "Me", while the outgoing JSON sends an empty senderName so
        // receivers resolve it themselves.
        val message = GroupMessage(
            id = UUID.randomUUID().toString(),
            groupId = groupId,
            senderPublicKey = myPublicKey,
            senderName = "Me",
            content = content,
            timestamp = System.currentTimeMillis(),
            isFromMe = true,
            mediaType = mediaType,
            mediaData = mediaData
        )

        // The message is stored and saved locally before any network work, so it shows even if
        // delivery later fails.
        addMessageToGroup(groupId, message)
        updateGroupConversations()
        saveMessages()

        // Fan out to members in the background
        scope.launch {
            // The group snapshot from above is used, so members added after this call do not
            // receive the message.
            sendMessageToMembers(group, message)
        }
    }

    /**
     * Handle incoming group message
     * This is called when we receive a message with the group message prefix
     */
    fun handleIncomingGroupMessage(content: String, senderPublicKey: String) {
        // Only text that starts with the group message prefix is handled; anything else returns at
        // once.
        if (!content.startsWith("\uD83D\uDC65GROUP_MESSAGE\uD83D\uDC65")) return
        
        try {
            val jsonStr = content.removePrefix("\uD83D\uDC65GROUP_MESSAGE\uD83D\uDC65")
            // A body that is not JSON throws here, and the outer catch logs and drops it.
            val json = JSONObject(jsonStr)
            
            // Resolve groupId case-insensitively against known groups
            val rawGroupId = json.getString("groupId")
            // Resolves the id to the stored casing so messages land under the same key as their
            // group.
            val resolvedGroup = _groups.value.find { 
                it.id.equals(rawGroupId, ignoreCase = true) 
            }
            // An unknown group keeps the raw id; its messages are still stored, but no
            // notification is shown because no group is found below.
            val groupId = resolvedGroup?.id ?: rawGroupId
            
            // Handle both iOS ("messageId") and Android ("id") message ID formats
            val messageId = json.optString("messageId").takeIf { it.isNotEmpty() }
                ?: json.optString("id").takeIf { it.isNotEmpty() }
                ?: UUID.randomUUID().toString()
            
            // Handle both iOS ("content") and Android ("plaintextContent"/"encryptedContent") formats
            val messageContent = json.optString("encryptedContent").takeIf { it.isNotEmpty() && json.has("mediaType") }
                ?.let { try { String(android.util.Base64.decode(it, android.util.Base64.DEFAULT), Charsets.UTF_8) } catch (_: Exception) { null } }
                ?.takeIf { it.trimStart().startsWith("{") }
                ?: json.optString("content").takeIf { it.isNotEmpty() }
                ?: json.optString("plaintextContent", "").takeIf { it.isNotEmpty() }
                ?: run {
                    // encryptedContent is Base64-encoded plain text (NOT actually encrypted);
                    // if it isn't valid Base64 it is used as-is
                    try {
                        // Reached only when there is no "content" or "plaintextContent" and the
                        // media branch did not apply. Text that is not valid Base64 is kept as
                        // sent, and an absent field gives "". Before this, encryptedContent is
                        // used first when a mediaType key is present and it decodes to text
                        // starting with "{", which is how media JSON from sendMessageToMembers
                        // arrives.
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
            
            // Next, the sender name and timestamp are worked out. An empty or "Unknown" senderName
            // (sendMessageToMembers always sends "") is replaced by the whole key for "bot:"
            // senders, else by the alias resolver, else by the key's first 8 characters. A
            // timestamp below 10^12 counts as seconds since the Apple reference date:
            // 721,692,800.5 plus 978,307,200 gives 1,700,000,000.5 s, which becomes
            // 1,700,000,000,500 ms. A missing timestamp becomes 978,307,200,000 ms.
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
                // Reactions are applied to the target message and never stored as messages, reach
                // no bot and raise no notification.
                try {
                    val reactionJson = JSONObject(messageContent.removePrefix("\uD83D\uDD25REACTION\uD83D\uDD25"))
                    val targetMsgId = reactionJson.optString("messageId", "")
                    val emoji = reactionJson.optString("emoji", "")
                    val action = reactionJson.optString("action", "add")
                    // Any action other than "remove", including a missing one, counts as adding.
                    val isRemoval = action == "remove"
                    // The reacting key inside the payload wins over the transport sender when
                    // present.
                    val reactorKey = reactionJson.optString("senderPublicKey", "")
                        .takeIf { it.isNotEmpty() } ?: senderPublicKey

                    if (targetMsgId.isNotEmpty() && emoji.isNotEmpty()) {
                        // A reaction to a message id not held here is ignored by
                        // applyReactionLocally.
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
            
            // Control payloads stop here, before storage, bot callbacks and notifications.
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
            // A message whose text is itself a protocol JSON object stops here without being
            // stored.
            if (looksLikeProtocolEnvelope) {
                Log.d("GroupManager", "⏭️ Skipping protocol envelope stored as group message: ${messageContent.take(60)}")
                return
            }

            // Parse media information if present
            var finalContent = messageContent
            // Media type and bytes start empty and are filled by whichever of the three formats
            // below matches first.
            var finalMediaType: com.jalvodor.messenger.data.model.MediaType? = null
            var finalMediaData: ByteArray? = null
            
            // Check if this is iOS media JSON format (JSON with type:"media" field)
            if (messageContent.trimStart().startsWith("{") && messageContent.contains("\"type\":\"media\"")) {
                // Media JSON from sendMessageToMembers or iOS. The caption replaces the content,
                // so a media message without a caption shows empty text.
                try {
                    val iosMediaJson = JSONObject(messageContent)
                    val iosMediaTypeStr = iosMediaJson.optString("mediaType", "")
                    val iosMediaContentB64 = iosMediaJson.optString("content", "")
                    val iosCaption = iosMediaJson.optString("caption", "")
                    
                    // Extract media type mapping iOS → Android MediaType
                    finalContent = iosCaption  // Use caption as message content
                    // An unrecognised media type leaves the type null but keeps the decoded bytes;
                    // the outer "mediaType" check below may still set a type.
                    finalMediaType = mapIOSMediaType(iosMediaTypeStr)
                    
                    // Decode media data
                    if (iosMediaContentB64.isNotEmpty()) {
                        // DEFAULT decoding tolerates line breaks. A decode error skips the rest,
                        // but the caption and type set above remain.
                        finalMediaData = android.util.Base64.decode(iosMediaContentB64, android.util.Base64.DEFAULT)
                    }
                    Log.d("GroupManager", "📸 Parsed iOS media message: type=$iosMediaTypeStr → ${finalMediaType}, size=${finalMediaData?.size ?: 0}")
                } catch (e: Exception) {
                    Log.w("GroupManager", "Failed to parse iOS media JSON: ${e.message}")
                }
            }
            
            // Check for iOS location message format (📍LOCATION📍{json})
            if (finalMediaType == null && messageContent.startsWith("\uD83D\uDCCDLOCATION\uD83D\uDCCD")) {
                // The whole text, prefix included, is kept as content so the renderer can parse
                // the location later.
                finalContent = messageContent  // Store as-is; parsed at render time
                finalMediaType = com.jalvodor.messenger.data.model.MediaType.LOCATION
                Log.d("GroupManager", "📍 Parsed iOS location message")
            }
            
            // Handle mediaType + separate mediaData field on the outer JSON
            if (finalMediaType == null) {
                // Used when the content carried no media JSON, for senders that put the media type
                // and data on the outer JSON.
                val mediaTypeStr = json.optString("mediaType", "")
                if (mediaTypeStr.isNotEmpty()) {
                    finalMediaType = mapIOSMediaType(mediaTypeStr)
                }
                
                // Parse mediaData if present and not already parsed
                if (finalMediaData == null) {
                    val mediaDataB64 = json.optString("mediaData", "")
                    if (mediaDataB64.isNotEmpty()) {
                        try {
                            // Undecodable media data is dropped, and the message is still stored
                            // with its text.
                            finalMediaData = android.util.Base64.decode(mediaDataB64, android.util.Base64.NO_WRAP)
                        } catch (e: Exception) {
                            finalMediaData = null
                        }
                    }
                }
            }
            
            // Check for duplicate message
            val existingMessages = _groupMessages.value[groupId] ?: emptyList()
            // De-duplication is by id within the group. Envelopes that arrive over both IPFS and
            // the mesh are stored once because both copies carry the same message id.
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
            // Notifications need a held group that is not muted; a message for an unknown group id
            // is stored silently.
            if (currentGroup != null && currentGroup.isMuted == false) {
                // Show notification for new message
                val sanitizedContent = MessageSanitizer.sanitizeForDisplay(messageContent).toString().ifEmpty { "New message" }
                // For example, a 60-character message shows its first 50 characters plus "...",
                // which is 53 in total.
                val previewContent = if (sanitizedContent.length > 50) {
                    sanitizedContent.take(50) + "..."
                } else {
                    sanitizedContent
                }
                // The title is the group name and the text is "sender: preview".
                showGroupMessageNotification(groupId, currentGroup.name, senderName, previewContent)
            }
        } catch (e: Exception) {
            // Any parse failure, including a missing groupId, drops the whole message with only a
            // log line.
            Log.e("GroupManager", "Failed to parse group message: ${e.message}")
        }
    }
    
    /**
     * Open a v2 group envelope (as [sendMessageToMembers] and [sendJoinEnvelopeToAdmin] seal it)
     * that arrived through the relay's IPFS queue or over the mesh, and hand what it carries to
     * [handleIncomingGroupMessage] or [handleGroupUpdate] with the sender it names. Returns false
     * when [envelopeJson] is no group envelope; one that no group held here opens is dropped.
     */
    fun handleIncomingGroupEnvelope(envelopeJson: String, senderPublicKey: String): Boolean {
        // Text that is not JSON returns false, so the caller can try other handlers.
        val json = try { JSONObject(envelopeJson) } catch (e: JSONException) { return false }
        // Only version 2 envelopes with an "envelope" field are claimed here; anything else
        // returns false.
        if (json.optInt("v") != 2 || !json.has("envelope")) return false
        // The hint is the start of the group id; the group whose envelope key opens it is the one.
        val payload = try {
            // A missing "nonce" or bad Base64 throws here, giving a null payload, so the envelope
            // is claimed and dropped.
            val sealed = Base64.decode(json.getString("envelope"), Base64.NO_WRAP)
            val nonce = Base64.decode(json.getString("nonce"), Base64.NO_WRAP)
            // Candidate groups are those whose id starts with the hint, ignoring case. For
            // example, hint "3f2a" matches an id "3F2A…". A missing hint gives "", which matches
            // every group. Each candidate's derived key is tried; a wrong key fails the GCM tag
            // check, returns null, and the next group is tried.
            _groups.value.filter { it.id.startsWith(json.optString("hint"), ignoreCase = true) }.firstNotNullOfOrNull { group ->
                try {
                    val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveGroupEnvelopeKey(deriveGroupKey(group.id)), "AES"), GCMParameterSpec(128, nonce))
                    JSONObject(String(cipher.doFinal(sealed), Charsets.UTF_8))
                } catch (e: Exception) { null }
            }
        } catch (e: Exception) { null }
        // Returns true even on failure, because the text was a group envelope; the caller should
        // not handle it elsewhere.
        if (payload == null) {
            Log.w(TAG, "Dropped a group envelope that no group of ours opens")
            return true
        }
        // The inner "content" is Base64 of the message or update JSON that the sender built.
        val content = String(Base64.decode(payload.optString("content"), Base64.NO_WRAP), Charsets.UTF_8)
        // The sender named inside the sealed payload wins over the transport sender, which is used
        // only when the field is empty.
        val sender = payload.optString("senderKey").ifEmpty { senderPublicKey }
        // Types other than "group_message" and "group_update" are ignored, yet the method still
        // reports the envelope as handled.
        when (payload.optString("type")) {
            "group_message" -> handleIncomingGroupMessage("$GROUP_MESSAGE_PREFIX$content", sender)
            "group_update" -> handleGroupUpdate("$GROUP_UPDATE_PREFIX$content", sender)
        }
        return true
    }

    /**
     * Handle group management updates
     */
    fun handleGroupUpdate(content: String, senderPublicKey: String) {
        // Only text with the group update prefix is handled; anything else returns at once.
        if (!content.startsWith("\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2")) return
        
        try {
            val jsonStr = content.removePrefix("\uD83D\uDCE2GROUP_UPDATE\uD83D\uDCE2")
            val json = JSONObject(jsonStr)
            
            // A missing "type" throws, and the whole update is logged and dropped.
            val updateType = json.getString("type")
            
            val updateGroupId = json.optString("groupId", "")
            // Case-insensitive lookup. For a group not held here, senderIsAdmin is false, so
            // admin-gated updates are ignored.
            val knownGroup = _groups.value.find { it.id.equals(updateGroupId, ignoreCase = true) }
            val senderIsAdmin = knownGroup?.adminPublicKeys?.contains(senderPublicKey) == true
            
            // Acceptance rules per type. "created" is taken when the group is unknown or the
            // sender is a stored admin. "member_added" is taken when it names a member, else when
            // the group is unknown or the sender is an admin. "member_removed" needs an admin or a
            // member removing themselves. "deleted", "admin_promoted", "admin_demoted" and
            // "key_rotation" need an admin. The remaining listed types are ungated, and unlisted
            // types such as "joined" are dropped.
            when (updateType) {
                "created" -> if (knownGroup == null || senderIsAdmin) handleGroupCreated(json, senderPublicKey)
                "updated" -> handleGroupInfoUpdated(json)
                "member_added" -> if (json.optString("memberPublicKey").isNotEmpty() || knownGroup == null || senderIsAdmin) handleMemberAdded(json)
                "member_removed" -> if (senderIsAdmin || json.optString("memberPublicKey") == senderPublicKey) handleMemberRemoved(json)
                "deleted" -> if (senderIsAdmin) handleGroupDeletedNotification(json)
                "sync_request" -> handleGroupSyncRequest(json, senderPublicKey)
                "group_renamed" -> {
                    // iOS broadcasts group_renamed as a group update
                    val gId = json.optString("groupId", "")
                    // "name" is required; a rename with an empty name is ignored.
                    val newName = json.optString("name", "")
                    if (gId.isNotEmpty() && newName.isNotEmpty()) {
                        // No member JSON is passed. For a group not held here this creates one
                        // with this device as its only member, because the member fallback lists
                        // the null admin key out.
                        applyiOSGroupUpdateBroadcast(gId, newName, null)
                    }
                }
                "admin_promoted" -> if (senderIsAdmin) handleAdminPromoted(json)
                "admin_demoted" -> if (senderIsAdmin) handleAdminDemoted(json)
                "key_rotation" -> if (senderIsAdmin) handleKeyRotation(json)
                "reaction" -> handleReactionUpdate(json)
                // iOS read receipt
                "read_receipt" -> handleReadReceipt(json)
                "read_receipt_batch" -> json.optJSONArray("messageIds")?.let { ids ->
                    for (i in 0 until ids.length()) {
                        // Each id in the batch is applied as a single read receipt. A batch
                        // without "groupId" throws and is dropped as a whole.
                        handleReadReceipt(JSONObject().put("groupId", json.getString("groupId")).put("messageId", ids.getString(i)))
                    }
                }
                // iOS message deletion — remove from our copy
                "message_deleted" -> handleMessageDeleted(json)
                else -> {}
            }
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to parse group update: ${e.message}")
        }
    }

    /**
     * Request group sync from peers
     * Asks peers to send us any groups we're a member of that we might be missing
     */
    fun requestGroupSync(peers: List<String>) {
        // The request names no group, so each receiver answers with every group it holds that
        // lists this device as a member.
        scope.launch {
            val myPublicKey = cryptoManager.getPublicKeyString()

            // Build the sync request
            val requestJson = JSONObject().apply {
                put("type", "sync_request")
                put("requesterKey", myPublicKey)
            }

            // Built with the update marker so receivers route it to handleGroupUpdate's
            // "sync_request" case.
            val content = "$GROUP_UPDATE_MARKER$requestJson"

            // Send via VPS
            if (peers.isNotEmpty()) {
                Log.d(TAG, "🔄 Sending group sync request via VPS to ${peers.size} peer(s)")
                // Each listed peer is asked through the relay, and one peer's failure does not
                // stop the rest.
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
                // The mesh broadcast is tried even when the peer list is empty.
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
        // An unknown group returns without sending anything.
        val group = _groups.value.find { it.id.equals(groupId, ignoreCase = true) } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

        val requestJson = JSONObject().apply {
            put("type", "sync_request")
            put("requesterKey", myPublicKey)
            // The id is sent as given. handleGroupSyncRequest does not read it, so the replies
            // cover every group that lists the requester.
            put("groupId", groupId)
        }

        val content = "$GROUP_UPDATE_MARKER$requestJson"

        scope.launch {
            // Ask every other member of the group for its current state
            for (member in group.memberPublicKeys) {
                // Members are asked one at a time through the relay; the requester skips itself.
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
        // A claimed requester key must equal the transport sender; a request without one is
        // answered to the sender.
        val claimedKey = json.optString("requesterKey", "")
        if (claimedKey.isNotEmpty() && claimedKey != senderPublicKey) {
            Log.w(TAG, "Ignoring sync request: requester ${claimedKey.take(8)} does not match sender ${senderPublicKey.take(8)}")
            return
        }
        // Replies always go to the transport sender, never to a key named in the request.
        val requesterKey = senderPublicKey

        scope.launch {
            // Find all groups where the requester is a member
            val groupsForRequester = _groups.value.filter { group ->
                group.memberPublicKeys.contains(requesterKey)
            }

            Log.d(TAG, "🔄 Sync request from ${requesterKey.take(8)}...: found ${groupsForRequester.size} group(s)")

            // Send each group to the requester
            for (group in groupsForRequester) {
                // Each reply carries the full group state, including its stored key and image, as
                // a "created" update. The receiver accepts it when the group is new to it or this
                // device is listed as admin there.
                val updateJson = JSONObject().apply {
                    put("type", "created")
                    put("groupId", group.id)
                    put("name", group.name)
                    put("description", group.description)
                    put("creatorPublicKey", group.creatorPublicKey)
                    put("members", JSONArray(group.memberPublicKeys))
                    put("admins", JSONArray(group.adminPublicKeys))
                    put("isPublic", group.isPublic)

                    group.encryptionKey?.let { keyData ->
                        put("encryptionKey", Base64.encodeToString(keyData, Base64.NO_WRAP))
                    }

                    group.groupImage?.let { imageData ->
                        put("groupImage", Base64.encodeToString(imageData, Base64.NO_WRAP))
                    }
                }

                val content = "$GROUP_UPDATE_MARKER$updateJson"

                try {
                    // Replies travel through the relay only; one group's failure does not stop the
                    // others.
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
        // Only public groups are announced, and nothing is done when there are none.
        val myPublicKey = cryptoManager.getPublicKeyString()
        val publicGroups = _groups.value.filter { it.isPublic }
        if (publicGroups.isEmpty()) return

        scope.launch {
            for (group in publicGroups) {
                val announceJson = JSONObject().apply {
                    // handleGroupUpdate has no case for "joined", so a device running this class
                    // drops this announcement.
                    put("type", "joined")
                    put("groupId", group.id)
                    put("memberPublicKey", myPublicKey)
                }

                val content = "$GROUP_UPDATE_MARKER$announceJson"

                // Sent to each member except this device, one relay message per member per group.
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
        // The "system" sender key lets refreshAllSenderNames skip these messages. Because isFromMe
        // is false, they count as unread in updateGroupConversations until the group is marked
        // read.
        val message = GroupMessage(
            id = UUID.randomUUID().toString(),
            groupId = groupId,
            senderPublicKey = "system",
            senderName = "system",
            content = text,
            timestamp = System.currentTimeMillis(),
            isFromMe = false
        )
        // Added and saved; callers refresh conversations themselves when needed.
        addMessageToGroup(groupId, message)
        saveMessages()
    }

    /** Refresh sender names of received group messages from contact aliases */
    fun refreshAllSenderNames() {
        // Without a resolver nothing can be looked up, so names stay as they are.
        val resolver = contactAliasResolver ?: return
        var anyChanged = false
        val current = _groupMessages.value.toMutableMap()
        // Every group's list is rebuilt; own, bot and system messages keep their names unchanged.
        for ((groupId, msgs) in current) {
            current[groupId] = msgs.map { msg ->
                if (msg.isFromMe || msg.senderPublicKey.startsWith("bot:") || msg.senderPublicKey == "system") return@map msg
                // Order of choice: the resolver's alias, where an exception counts as no alias;
                // then the stored name if it is not empty or "Unknown"; then the key's first 8
                // characters. For example, a stored "Unknown" with no alias becomes "AbCdEfGh".
                val name = runCatching { resolver(msg.senderPublicKey) }.getOrNull() ?: msg.senderName.takeIf { it.isNotEmpty() && it != "Unknown" } ?: msg.senderPublicKey.take(8)
                if (name != msg.senderName) {
                    anyChanged = true
                    msg.copy(senderName = name)
                } else msg
            }
        }
        // Storage and conversations are touched only when at least one name changed.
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
        // A group with no stored messages returns at once.
        val currentMessages = _groupMessages.value.toMutableMap()
        val groupMsgs = currentMessages[groupId]?.toMutableList() ?: return
        var changed = false
        for (i in groupMsgs.indices) {
            // Only incoming unread messages change; system messages count as incoming. No read
            // receipts are sent from here.
            if (!groupMsgs[i].isRead && !groupMsgs[i].isFromMe) {
                groupMsgs[i] = groupMsgs[i].copy(isRead = true)
                changed = true
            }
        }
        // Writes happen only when something changed, so repeated calls cost no save.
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
        // Does no de-duplication; callers check ids first when needed.
        val currentMessages = _groupMessages.value.toMutableMap()
        val groupMsgs = currentMessages[groupId]?.toMutableList() ?: mutableListOf()
        groupMsgs.add(message)
        // Stable sort, so messages with equal timestamps keep their arrival order.
        groupMsgs.sortBy { it.timestamp }
        currentMessages[groupId] = groupMsgs
        _groupMessages.value = currentMessages
    }

    /**
     * Encrypt & deliver group message using deterministic group key.
     *
     * Wraps the group message JSON in a v2 group envelope encrypted with the group
     * envelope key, uploads it to IPFS, notifies each member's VPS queue, relays it
     * over the mesh to reachable members and sends push notifications.
     */
    private suspend fun sendMessageToMembers(group: Group, message: GroupMessage) {
        // Delivery runs in stages: build the message JSON, seal it as a v2 envelope, upload it
        // once to IPFS, queue it for each member, relay it over the mesh to reachable members,
        // then send pushes.
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Converted to seconds since the Apple reference date, which the receiver's below-10^12
        // rule turns back into epoch milliseconds.
        val appleTimestamp = message.timestamp / 1000.0 - 978307200.0

        // Build the inline group message content: media JSON for media, plain text otherwise.
        val contentToEncrypt: ByteArray = message.mediaData?.let { mediaData ->
            message.mediaType?.let { mediaType ->
                if (mediaType == com.jalvodor.messenger.data.model.MediaType.LOCATION) {
                    // Location messages send their text as-is, even when media bytes are attached.
                    // A message with bytes but no type, or with no bytes at all, also sends plain
                    // text.
                    message.content.toByteArray(Charsets.UTF_8)
                } else {
                    // IMAGE is sent as "photo", which mapIOSMediaType on the receiver maps back to
                    // IMAGE.
                    val mediaTypeStr = when (mediaType) {
                        com.jalvodor.messenger.data.model.MediaType.IMAGE -> "photo"
                        com.jalvodor.messenger.data.model.MediaType.VIDEO -> "video"
                        com.jalvodor.messenger.data.model.MediaType.AUDIO -> "audio"
                        com.jalvodor.messenger.data.model.MediaType.DOCUMENT -> "document"
                        else -> mediaType.name.lowercase()
                    }
                    // The "type":"media" field is what the receiver's media-JSON check looks for.
                    // The caption is added only when there is text.
                    JSONObject().apply {
                        put("type", "media")
                        put("mediaType", mediaTypeStr)
                        put("content", Base64.encodeToString(mediaData, Base64.NO_WRAP))
                        put("size", mediaData.size)
                        if (message.content.isNotEmpty()) put("caption", message.content)
                    }.toString().toByteArray(Charsets.UTF_8)
                }
            } ?: message.content.toByteArray(Charsets.UTF_8)
        } ?: message.content.toByteArray(Charsets.UTF_8)

        // Set when either the bytes or the type is present, so a location message counts as media.
        val hasMedia = message.mediaData != null || message.mediaType != null
        // LOCATION has no name here, so location messages carry no "mediaType" key; receivers spot
        // them by their content prefix.
        val mediaTypeStr = message.mediaType?.let {
            when (it) {
                com.jalvodor.messenger.data.model.MediaType.IMAGE -> "photo"
                com.jalvodor.messenger.data.model.MediaType.VIDEO -> "video"
                com.jalvodor.messenger.data.model.MediaType.AUDIO -> "audio"
                com.jalvodor.messenger.data.model.MediaType.DOCUMENT -> "document"
                com.jalvodor.messenger.data.model.MediaType.LOCATION -> null
            }
        }

        // The text travels both as Base64 "encryptedContent" and as plain "content", and the id
        // both as "id" and as "messageId", so receivers of either format find them.
        val groupMessageJson = JSONObject().apply {
            put("id", message.id)
            put("groupId", group.id)
            put("senderPublicKey", myPublicKey)
            put("encryptedContent", Base64.encodeToString(contentToEncrypt, Base64.NO_WRAP))
            put("timestamp", appleTimestamp)
            put("isRead", false)
            put("messageChainIndex", 0)
            if (mediaTypeStr != null) put("mediaType", mediaTypeStr)
            put("messageId", message.id)
            put("content", message.content)
            // Left empty so each receiver resolves the name from its own contacts.
            put("senderName", "")
        }
        val groupMessageBase64 = Base64.encodeToString(
            groupMessageJson.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )

        // This device is excluded from every recipient list below.
        val memberKeys = group.memberPublicKeys.filter { it != myPublicKey }

        // Wrap as a v2 group envelope and upload to IPFS.
        val envelopePayload = JSONObject().apply {
            put("type", "group_message")
            put("id", message.id)
            put("groupId", group.id)
            put("senderKey", myPublicKey)
            // Recipients are listed inside the sealed payload; the receiver does not check this
            // list.
            put("recipientKeys", JSONArray(memberKeys))
            put("timestamp", appleTimestamp)
            put("content", groupMessageBase64)
            put("hasMedia", hasMedia)
            put("mediaType", mediaTypeStr ?: JSONObject.NULL)
            put("chainIndex", 0)
        }

        // Same derivation as handleIncomingGroupEnvelope uses, so any device holding the group id
        // can open it.
        val groupKey = deriveGroupKey(group.id)
        val envelopeKey = deriveGroupEnvelopeKey(groupKey)
        val plaintext = envelopePayload.toString().toByteArray(Charsets.UTF_8)

        // AES-GCM encrypt with the envelope key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(envelopeKey, "AES")
        val gcmSpec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)
        // The ciphertext with its appended 128-bit tag; it is Base64'd alongside the nonce below.
        val ciphertextWithTag = cipher.doFinal(plaintext)

        val envelopeJson = JSONObject().apply {
            put("v", 2)
            put("envelope", Base64.encodeToString(ciphertextWithTag, Base64.NO_WRAP))
            put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            // The receiver matches this prefix case-insensitively against its group ids to choose
            // which keys to try.
            put("hint", group.id.take(4))  // group id prefix
        }

        try {
            // One upload serves every member, since all of them open the same envelope.
            val cid = vpsClient.uploadToIPFS(envelopeJson.toString())
            if (cid == null) {
                android.util.Log.e(TAG, "❌ Failed to upload group envelope to IPFS")
                // A failed upload ends delivery here, so no mesh relay and no pushes happen
                // either.
                return
            }
            android.util.Log.d(TAG, "📦 Group envelope uploaded to IPFS: $cid")

            for (recipientKey in memberKeys) {
                try {
                    // A failure for one member is logged and the loop goes on.
                    vpsClient.notifyVPSQueue(recipientKey, cid)
                } catch (err: Exception) {
                    android.util.Log.e(TAG, "Failed to queue for $recipientKey: ${err.message}")
                }
            }
            // The count is of members queued for, not of successful queue calls.
            android.util.Log.d(TAG, "✅ Group message sent to ${memberKeys.size} members via IPFS/VPS")

            // Mesh fast path: send the envelope JSON directly to members reachable over the mesh.
            val envelopeJsonStr = envelopeJson.toString()
            // Mesh delivery is in addition to IPFS, so a member may get the envelope twice; the
            // receiver de-duplicates by message id.
            for (recipientKey in memberKeys) {
                if (crossPlatformMesh.isPeerReachable(recipientKey)) {
                    try {
                        crossPlatformMesh.sendMessage(recipientKey, envelopeJsonStr, "GROUP_MESSAGE")
                        android.util.Log.d(TAG, "📡 Relayed group message to ${recipientKey.take(8)}... via CrossPlatformMesh")
                    } catch (err: Exception) {
                        android.util.Log.w(TAG, "📡 Mesh relay failed for ${recipientKey.take(8)}: ${err.message}")
                    }
                }
            }

            // Push notification to each member.
            val preview = if (message.content.length > 100) message.content.take(100) + "..." else message.content
            // Each member gets a push with a generic body. The preview, cut to 100 characters plus
            // "...", travels only in the data map.
            for (memberKey in memberKeys) {
                try {
                    vpsClient.sendPushNotification(
                        recipientPublicKey = memberKey,
                        type = "group_message",
                        title = group.name,
                        body = "New message in ${group.name}",
                        data = mapOf(
                            "type" to "group_message",
                            "groupId" to group.id,
                            "groupName" to group.name,
                            "senderName" to message.senderName,
                            "preview" to preview,
                            "messageId" to message.id
                        )
                    )
                } catch (err: Exception) {
                    android.util.Log.w(TAG, "📲 Push to ${memberKey.take(8)} failed: ${err.message}")
                }
            }
        } catch (err: Exception) {
            android.util.Log.e(TAG, "❌ Failed to send group message via envelope: ${err.message}")
        }
    }

    /**
     * Derive a group key from the group id (case-insensitive) with SHA-256
     */
    internal fun deriveGroupKey(groupId: String): ByteArray {
        // Uppercasing with the root locale makes ids that differ only in case give the same key.
        // The result is SHA-256 of the uppercased id followed by a fixed label, which gives 32
        // bytes and therefore an AES-256 key.
        val canonicalId = groupId.uppercase(Locale.ROOT)
        val md = MessageDigest.getInstance("SHA-256")
        md.update(canonicalId.toByteArray(Charsets.UTF_8))
        md.update("oshi-group-envelope-key".toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    /**
     * Derive the envelope key from a group key with SHA-256
     */
    private fun deriveGroupEnvelopeKey(groupKey: ByteArray): ByteArray {
        // SHA-256 over the group key followed by two fixed labels, giving another 32-byte key.
        // Sender and receiver must use the same labels in the same order.
        val md = MessageDigest.getInstance("SHA-256")
        md.update(groupKey)
        md.update("oshi-group-envelope-v2".toByteArray(Charsets.UTF_8))
        md.update("envelope-key".toByteArray(Charsets.UTF_8))
        return md.digest()
    }

    /**
     * Notify group members about group creation
     */
    private suspend fun notifyGroupCreated(group: Group) {
        // Carries the full group state, including the random key from createGroup, and goes
        // through the relay only.
        val myPublicKey = cryptoManager.getPublicKeyString()
        val updateJson = org.json.JSONObject().apply {
            put("type", "created")
            put("groupId", group.id)
            put("name", group.name)
            put("description", group.description)
            put("creatorPublicKey", group.creatorPublicKey)
            put("members", org.json.JSONArray(group.memberPublicKeys))
            put("admins", org.json.JSONArray(group.adminPublicKeys))
            put("isPublic", group.isPublic)
            put("encryptionKey", android.util.Base64.encodeToString(group.encryptionKey, android.util.Base64.NO_WRAP))
        }
        
        // Members other than the creator each get one relay message, and one failure does not stop
        // the rest.
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        // Send to all members except the creator
        group.memberPublicKeys.filter { it != myPublicKey }.forEach { memberKey ->
            try {
                vpsClient.sendMessage(memberKey, signedUpdate)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to notify member about group creation: ${e.message}")
            }
        }
    }
    
    /**
     * Notify group members about group update
     */
    private suspend fun notifyGroupUpdated(group: Group) {
        // Receivers' handleGroupInfoUpdated keeps its old value for any empty field, so clearing a
        // description to "" does not reach them.
        val myPublicKey = cryptoManager.getPublicKeyString()
        val updateJson = org.json.JSONObject().apply {
            put("type", "updated")
            put("groupId", group.id)
            put("name", group.name)
            put("description", group.description)
        }
        
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        group.memberPublicKeys.filter { it != myPublicKey }.forEach { memberKey ->
            try {
                vpsClient.sendMessage(memberKey, signedUpdate)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to notify member about group update: ${e.message}")
            }
        }
    }
    
    /**
     * Notify group members about group deletion
     */
    private suspend fun notifyGroupDeleted(group: Group) {
        // Receivers act on it only if this device is an admin in their copy of the group.
        val myPublicKey = cryptoManager.getPublicKeyString()
        val updateJson = org.json.JSONObject().apply {
            put("type", "deleted")
            put("groupId", group.id)
        }
        
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        group.memberPublicKeys.filter { it != myPublicKey }.forEach { memberKey ->
            try {
                vpsClient.sendMessage(memberKey, signedUpdate)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to notify member about group deletion: ${e.message}")
            }
        }
    }
    
    /**
     * Send group encryption key to a specific member (when they're added)
     */
    private suspend fun sendGroupKeyToMember(group: Group, memberPublicKey: String) {
        // Has no "memberPublicKey" field, so the receiver's handleMemberAdded takes the full-state
        // path through handleGroupCreated.
        val updateJson = org.json.JSONObject().apply {
            put("type", "member_added")
            put("groupId", group.id)
            put("name", group.name)
            put("members", org.json.JSONArray(group.memberPublicKeys))
            put("creatorPublicKey", group.creatorPublicKey)
            put("admins", org.json.JSONArray(group.adminPublicKeys))
            put("encryptionKey", android.util.Base64.encodeToString(group.encryptionKey, android.util.Base64.NO_WRAP))
        }
        
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        // Not wrapped in a try, unlike the other notifiers, so a send failure ends the launched
        // coroutine.
        vpsClient.sendMessage(memberPublicKey, signedUpdate)
    }
    
    /**
     * Rotate group encryption key and send it to [group]'s members; the local copy is updated
     * when the group is still held (a member who left has already dropped it)
     */
    private suspend fun rotateGroupKey(group: Group) {
        // Generate new key
        val keyGen = javax.crypto.KeyGenerator.getInstance("AES")
        // A fresh random 256-bit key, unrelated to the id-derived envelope key.
        keyGen.init(256)
        val newKey = keyGen.generateKey().encoded
        
        // Update local group
        val updatedGroups = _groups.value.toMutableList()
        // The key is stored locally only while the group is still held here; after a self-leave
        // the index is -1 and only members are told.
        val index = updatedGroups.indexOfFirst { it.id == group.id }
        if (index >= 0) {
            updatedGroups[index] = group.copy(encryptionKey = newKey)
            _groups.value = updatedGroups
            saveGroups()
        }
        
        // Notify the other members of the new key
        val updateJson = org.json.JSONObject().apply {
            // Receivers apply the new key only when this device is an admin in their copy.
            put("type", "key_rotation")
            put("groupId", group.id)
            put("encryptionKey", android.util.Base64.encodeToString(newKey, android.util.Base64.NO_WRAP))
        }
        
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        val myPublicKey = cryptoManager.getPublicKeyString()
        group.memberPublicKeys.filter { it != myPublicKey }.forEach { memberKey ->
            try {
                vpsClient.sendMessage(memberKey, signedUpdate)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to send new key to member: ${e.message}")
            }
        }
    }

    // ── Handle incoming group event ───────────────────────────────

    private fun handleGroupCreated(json: JSONObject, senderPublicKey: String) {
        // groupId, name, creatorPublicKey, members and admins are required; a missing one throws
        // up to handleGroupUpdate, which logs and drops the update.
        val groupId = json.getString("groupId")
        val name = json.getString("name")
        val description = json.optString("description", "")
        val creatorPublicKey = json.getString("creatorPublicKey")
        val membersArray = json.getJSONArray("members")
        val adminsArray = json.getJSONArray("admins")
        val isPublic = json.optBoolean("isPublic", false)
        val encryptionKeyB64 = json.optString("encryptionKey", "")
        val groupImageB64 = json.optString("groupImage", "")

        val members = mutableListOf<String>()
        for (i in 0 until membersArray.length()) {
            members.add(membersArray.getString(i))
        }

        val admins = mutableListOf<String>()
        for (i in 0 until adminsArray.length()) {
            admins.add(adminsArray.getString(i))
        }

        val encryptionKey = if (encryptionKeyB64.isNotEmpty())
            // Bad Base64 here throws and drops the whole update, while a bad image below only
            // leaves the image out.
            Base64.decode(encryptionKeyB64, Base64.NO_WRAP) else null
        val groupImage = if (groupImageB64.isNotEmpty()) {
            try { Base64.decode(groupImageB64, Base64.NO_WRAP) } catch (_: Exception) { null }
        } else null

        val current = _groups.value.toMutableList()
        // Case-insensitive, so a held group keeps its own id casing and creator.
        val existingIndex = current.indexOfFirst { it.id.equals(groupId, ignoreCase = true) }

        // Members and admins are replaced wholesale, and fields missing from the update keep the
        // stored key and image. Mute state is kept by copy().
        if (existingIndex >= 0) {
            val existing = current[existingIndex]
            current[existingIndex] = existing.copy(
                name = name,
                description = description,
                memberPublicKeys = members,
                adminPublicKeys = admins,
                groupImage = groupImage ?: existing.groupImage,
                updatedAt = System.currentTimeMillis(),
                isPublic = isPublic,
                encryptionKey = encryptionKey ?: existing.encryptionKey
            )
            Log.d("GroupManager", "🔄 Updated existing group '$name' (${groupId.take(8)})")
        } else {
            val newGroup = Group(
                id = groupId,
                name = name,
                description = description,
                creatorPublicKey = creatorPublicKey,
                memberPublicKeys = members,
                adminPublicKeys = admins,
                isPublic = isPublic,
                encryptionKey = encryptionKey,
                groupImage = groupImage
            )
            current.add(newGroup)
            Log.d("GroupManager", "✅ Added new group '$name' (${groupId.take(8)})")
        }

        _groups.value = current
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Matches the id exactly, unlike handleGroupCreated, so a differently cased id updates
     * nothing.
     */
    private fun handleGroupInfoUpdated(json: JSONObject) {
        val groupId = json.getString("groupId")
        val name = json.optString("name")
        val description = json.optString("description")
        val groupImageB64 = json.optString("groupImage", "")

        val groupImage = if (groupImageB64.isNotEmpty()) {
            try { Base64.decode(groupImageB64, Base64.NO_WRAP) } catch (_: Exception) { null }
        } else null

        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id == groupId }
        // Empty name or description fields keep the stored values, so a notice cannot clear them.
        if (index >= 0) {
            val existing = current[index]
            current[index] = existing.copy(
                name = name.ifEmpty { existing.name },
                description = description.ifEmpty { existing.description },
                groupImage = groupImage ?: existing.groupImage,
                updatedAt = System.currentTimeMillis()
            )
            _groups.value = current
            saveGroups()
            updateGroupConversations()
        }
    }

    private fun handleMemberAdded(json: JSONObject) {
        // A join notice names only the member who joined: add them (the admin then sends them the key)
        val memberPublicKey = json.optString("memberPublicKey")
        if (memberPublicKey.isNotEmpty()) {
            // addMember on this device also posts a join message and sends the group's stored key
            // to the newcomer, so any member that accepts the notice does so.
            addMember(json.getString("groupId"), memberPublicKey)
            return
        }
        // A notice without a single named member carries full group state and is merged like a
        // creation.
        handleGroupCreated(json, "")  // Re-parse full group object for add member
    }

    /**
     * Unlike removeMember, only the member list changes here: admins are not filtered and no key
     * is rotated.
     */
    private fun handleMemberRemoved(json: JSONObject) {
        val groupId = json.getString("groupId")
        val removedMember = json.getString("memberPublicKey")
        val current = _groups.value.toMutableList()
        // Exact id match; a differently cased id changes nothing.
        val index = current.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            val group = current[index]
            current[index] = group.copy(
                memberPublicKeys = group.memberPublicKeys.filter { it != removedMember },
                updatedAt = System.currentTimeMillis()
            )
            _groups.value = current
            saveGroups()
            updateGroupConversations()
            // Shown with the first 8 characters of the removed key.
            postSystemMessage(groupId, removedMember.take(8) + "... left the group")
        }
    }

    /**
     * Only the group entry is removed; its messages stay stored.
     */
    private fun handleGroupDeletedNotification(json: JSONObject) {
        val groupId = json.getString("groupId")
        val current = _groups.value.toMutableList()
        current.removeAll { it.id == groupId }
        _groups.value = current
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Bad Base64 throws, and the update is dropped by handleGroupUpdate's catch.
     */
    private fun handleKeyRotation(json: JSONObject) {
        val groupId = json.getString("groupId")
        val encryptionKeyB64 = json.getString("encryptionKey")
        val encryptionKey = Base64.decode(encryptionKeyB64, Base64.NO_WRAP)
        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            current[index] = current[index].copy(encryptionKey = encryptionKey)
            _groups.value = current
            // Conversations are not refreshed, since nothing they show depends on the key.
            saveGroups()
        }
    }

    // ── Conversations ─────────────────────────────────────────────

    private fun updateGroupConversations() {
        // For each held group, the last message is the one with the highest timestamp and unread
        // counts incoming unread messages. The list is sorted newest first, with groups without
        // messages (0) at the end. For example, groups last active at 500 and 900 and one empty
        // group give the order 900, 500, empty.
        val list = _groups.value.map { group ->
            val messages = _groupMessages.value[group.id] ?: emptyList()
            GroupConversation(
                group = group,
                lastMessage = messages.maxByOrNull { it.timestamp },
                unreadCount = messages.count { !it.isRead && !it.isFromMe },
                emptyMap()
            )
        }.sortedByDescending { it.lastMessage?.timestamp ?: 0L }
        _groupConversations.value = list
    }

    // ── Persistence ───────────────────────────────────────────────

    private fun loadGroups() {
        // Any bad entry throws and aborts the whole load, leaving the groups flow unchanged.
        try {
            val groupsJson = prefs.getString("groups_data", null) ?: return
            val array = JSONArray(groupsJson)
            val list = mutableListOf<Group>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val groupId = obj.getString("id")
                val name = obj.getString("name")
                val description = obj.optString("description", "")
                // Stored under "creator", the name saveGroups writes.
                val creatorPublicKey = obj.getString("creator")
                val membersArray = obj.getJSONArray("members")
                val adminsArray = obj.getJSONArray("admins")
                val members = mutableListOf<String>()
                for (j in 0 until membersArray.length()) members.add(membersArray.getString(j))
                val admins = mutableListOf<String>()
                for (j in 0 until adminsArray.length()) admins.add(adminsArray.getString(j))
                val encKeyB64 = obj.optString("encryptionKey", "")
                val encKey = if (encKeyB64.isNotEmpty())
                    // Key and image are stored as Base64 without line breaks, matching saveGroups.
                    Base64.decode(encKeyB64, Base64.NO_WRAP) else null
                val imgB64 = obj.optString("groupImage", "")
                val groupImg = if (imgB64.isNotEmpty())
                    Base64.decode(imgB64, Base64.NO_WRAP) else null

                list.add(
                    Group(
                        id = groupId,
                        name = name,
                        description = description,
                        creatorPublicKey = creatorPublicKey,
                        memberPublicKeys = members,
                        adminPublicKeys = admins,
                        groupImage = groupImg,
                        createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = obj.optLong("updatedAt", System.currentTimeMillis()),
                        isPublic = obj.optBoolean("isPublic", false),
                        isMuted = obj.optBoolean("isMuted", false),
                        encryptionKey = encKey
                    )
                )
            }
            _groups.value = list
            // Messages are reloaded so they line up with the groups just read.
            loadMessages()
            updateGroupConversations()
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to load groups: ${e.message}")
        }
    }

    /**
     * Apply a group info update broadcast received from iOS.
     */
    fun applyiOSGroupUpdateBroadcast(
        groupId: String,
        groupName: String?,
        membersJson: String?,
        groupImageBytes: ByteArray? = null,
        adminPublicKey: String? = null,
        groupType: String? = null   // "public" or "private"
    ) {
        // Case-insensitive lookup. An unknown group is created from the broadcast, and a known one
        // is updated field by field.
        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id.equals(groupId, ignoreCase = true) }
        if (index < 0) {
            // Group not found locally — create it from broadcast
            if (groupName == null) {
                // A group cannot be created without a name.
                Log.w("GroupManager", "📢 applyiOSGroupUpdateBroadcast: group $groupId not found and no name — cannot create")
                return
            }
            val memberKeys = parseMemberKeys(membersJson)
            val adminKeys = parseAdminKeys(membersJson)
            val isPublic = groupType == "public"
            val myKey = cryptoManager.getPublicKeyString()
            // The creator is the given admin key, else the first listed admin, else an empty
            // string.
            val resolvedCreatorKey = adminPublicKey ?: adminKeys.firstOrNull() ?: ""
            // Without a member list, fall back to the admin and this device
            val resolvedMembers = if (memberKeys.isEmpty())
                // For example, admin "A" and this device "M" with no member list give [A, M]; with
                // no admin key the result is [M].
                listOfNotNull(adminPublicKey, myKey).distinct()
            else memberKeys
            val resolvedAdmins = if (adminKeys.isEmpty())
                // An empty admin key is dropped, so the group may end up with no admins.
                listOfNotNull(adminPublicKey).filter { it.isNotEmpty() }
            else adminKeys

            val newGroup = Group(
                id = groupId,
                name = groupName,
                creatorPublicKey = resolvedCreatorKey,
                memberPublicKeys = resolvedMembers,
                adminPublicKeys = resolvedAdmins,
                groupImage = groupImageBytes,
                isPublic = isPublic
            )
            // The group is created without an encryption key.
            current.add(newGroup)
            _groups.value = current
            saveGroups()
            updateGroupConversations()
            Log.d("GroupManager", "📢 ✅ Created new group from iOS broadcast: '$groupName' (${groupId.take(8)}, isPublic=$isPublic, members=${newGroup.memberPublicKeys.size})")
            return
        }

        var updated = current[index]
        
        val oldName = updated.name
        
        // Null or empty names keep the stored name.
        if (!groupName.isNullOrEmpty()) {
            updated = updated.copy(name = groupName)
            Log.d("GroupManager", "📢 Group renamed: '$oldName' → '$groupName'")
        }

        val memberKeys = parseMemberKeys(membersJson)
        val adminKeys = parseAdminKeys(membersJson)
        // Non-empty lists replace the stored ones wholesale; an empty or unparsable member JSON
        // keeps them.
        if (memberKeys.isNotEmpty()) updated = updated.copy(memberPublicKeys = memberKeys)
        if (adminKeys.isNotEmpty()) updated = updated.copy(adminPublicKeys = adminKeys)
        // An empty byte array keeps the stored image.
        if (groupImageBytes != null && groupImageBytes.isNotEmpty()) {
            updated = updated.copy(groupImage = groupImageBytes)
            Log.d("GroupManager", "📢 Group picture updated (${groupImageBytes.size} bytes)")
        }

        // iOS: When admin change is notified, make sure adminKey is in admins list
        if (!adminPublicKey.isNullOrEmpty() && adminPublicKey !in updated.adminPublicKeys) {
            // Adds the named admin key when it is missing, so an admin change is never lost even
            // when the member list left it out.
            val updatedAdmins = updated.adminPublicKeys + adminPublicKey
            updated = updated.copy(adminPublicKeys = updatedAdmins)
        }

        // iOS: Set isPublic based on groupType field
        if (groupType != null) {
            // Any value other than "public", such as "private", makes the group non-public.
            updated = updated.copy(isPublic = groupType == "public")
        }

        // updatedAt is set even when nothing else changed.
        current[index] = updated.copy(updatedAt = System.currentTimeMillis())
        _groups.value = current
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Save groups to preferences
     */
    private fun saveGroups() {
        // The whole list is rewritten on every call. apply() writes in the background, so a crash
        // right after may lose the latest change.
        try {
            val jsonArray = JSONArray()
            _groups.value.forEach { group ->
                val json = JSONObject().apply {
                    put("id", group.id)
                    put("name", group.name)
                    put("description", group.description)
                    // Field names must match what loadGroups reads, for example "creator" rather
                    // than creatorPublicKey.
                    put("creator", group.creatorPublicKey)
                    put("members", JSONArray(group.memberPublicKeys))
                    put("admins", JSONArray(group.adminPublicKeys))
                    put("createdAt", group.createdAt)
                    put("updatedAt", group.updatedAt)
                    put("isPublic", group.isPublic)
                    put("isMuted", group.isMuted)
                    group.encryptionKey?.let {
                        put("encryptionKey", Base64.encodeToString(it, Base64.NO_WRAP))
                    }
                    group.groupImage?.let {
                        put("groupImage", Base64.encodeToString(it, Base64.NO_WRAP))
                    }
                }
                jsonArray.put(json)
            }
            prefs.edit().putString("groups_data", jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to save groups: ${e.message}")
        }
    }
    
    /**
     * Save messages to preferences
     */
    private fun saveMessages() {
        // Every group's messages are written in one JSON object on each call, so the cost grows
        // with total history.
        try {
            val allMessages = _groupMessages.value
            val jsonObject = JSONObject()
            
            allMessages.forEach { (groupId, messages) ->
                val messagesArray = JSONArray()
                messages.forEach { msg ->
                    val msgJson = JSONObject().apply {
                        put("id", msg.id)
                        put("groupId", msg.groupId)
                        put("senderPublicKey", msg.senderPublicKey)
                        put("senderName", msg.senderName)
                        put("content", msg.content)
                        put("timestamp", msg.timestamp)
                        put("isFromMe", msg.isFromMe)
                        put("isRead", msg.isRead)
                        // Stored by enum name, for example "IMAGE", which loadMessages reads back
                        // with valueOf.
                        msg.mediaType?.let { put("mediaType", it.name) }

                        // For example, a 150,000-byte photo goes to a file and only its path is
                        // stored, while an 80,000-byte one is inlined as Base64.
                        msg.mediaData?.let { data ->
                            if (data.size > 100000) {
                                // Large media - save to file
                                try {
                                    // The file is rewritten on every save of the message.
                                    val path = saveMediaToFile(msg.id, data)
                                    // If the file cannot be written, neither field is stored and
                                    // the media is missing after the next load.
                                    put("mediaPath", path)
                                } catch (e: Exception) {
                                    // Skip media if can't save
                                }
                            } else {
                                put("mediaData", Base64.encodeToString(data, Base64.NO_WRAP))
                            }
                        }

                        msg.replyToId?.let { put("replyToId", it) }
                        // Reactions are saved as a sender key → emoji object.
                        if (msg.reactions.isNotEmpty()) {
                            val reactionsJson = JSONObject()
                            msg.reactions.forEach { (k, v) -> reactionsJson.put(k, v) }
                            put("reactions", reactionsJson)
                        }
                    }
                    messagesArray.put(msgJson)
                }
                jsonObject.put(groupId, messagesArray)
            }
            
            // Written under the key that loadMessages reads.
            prefs.edit().putString("group_messages_data", jsonObject.toString()).apply()
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to save messages: ${e.message}")
        }
    }
    
    /**
     * Load messages from preferences
     */
    private fun loadMessages() {
        // Any malformed entry aborts the whole load and leaves the previous map unchanged.
        try {
            val messagesJson = prefs.getString("group_messages_data", null) ?: return
            val jsonObject = JSONObject(messagesJson)

            val allMessages = mutableMapOf<String, List<GroupMessage>>()

            jsonObject.keys().forEach { groupId ->
                val messagesArray = jsonObject.getJSONArray(groupId)
                val messages = mutableListOf<GroupMessage>()

                for (i in 0 until messagesArray.length()) {
                    val msgJson = messagesArray.getJSONObject(i)

                    // Load media data from base64, falling back to file
                    val mediaDataBase64 = msgJson.optString("mediaData", "")
                    // Inline Base64 is tried first, then the saved file path.
                    val mediaDataBytes = (if (mediaDataBase64.isNotEmpty()) {
                        try {
                            Base64.decode(mediaDataBase64, Base64.NO_WRAP)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }) ?: run {
                        val path = msgJson.optString("mediaPath", "")
                        if (path.isNotEmpty()) {
                            loadMediaFromFile(path)
                        } else {
                            null
                        }
                    }

                    val msg = GroupMessage(
                        id = msgJson.getString("id"),
                        groupId = msgJson.getString("groupId"),
                        senderPublicKey = msgJson.getString("senderPublicKey"),
                        senderName = msgJson.optString("senderName", ""),
                        content = msgJson.optString("content", ""),
                        timestamp = msgJson.optLong("timestamp", System.currentTimeMillis()),
                        isFromMe = msgJson.optBoolean("isFromMe", false),
                        isRead = msgJson.optBoolean("isRead", false),
                        mediaType = msgJson.optString("mediaType", "").let {
                            // An unknown enum name gives a null media type instead of failing the
                            // message.
                            if (it.isNotEmpty()) try { MediaType.valueOf(it) } catch (e: Exception) { null } else null
                        },
                        mediaData = mediaDataBytes,
                        replyToId = if (msgJson.has("replyToId")) msgJson.getString("replyToId") else null,
                        reactions = if (msgJson.has("reactions")) {
                            val rj = msgJson.getJSONObject("reactions")
                            buildMap { rj.keys().forEach { k -> put(k, rj.getString(k)) } }
                        } else emptyMap()
                    )
                    messages.add(msg)
                }
                // Sorted again on load, so order does not depend on how the data was stored.
                allMessages[groupId] = messages.sortedBy { it.timestamp }
            }

            _groupMessages.value = allMessages
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to load messages: ${e.message}")
        }
    }
    
    /**
     * Show group message notification
     */
    private fun showGroupMessageNotification(groupId: String, groupName: String, senderName: String, preview: String) {
        try {
            // CLEAR_TOP with the group id as an extra, so the activity can open that group.
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("groupId", groupId)
            }
            // The group id's hash is the request code, so each group gets its own PendingIntent.
            // ONE_SHOT lets it fire only once.
            val pendingIntent = PendingIntent.getActivity(
                context, groupId.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            // Built on a fixed channel id with high priority and the default notification sound.
            val notification = NotificationCompat.Builder(context, "oshi_messages")
                .setSmallIcon(com.jalvodor.messenger.R.drawable.ic_notification)
                .setContentTitle(groupName)
                .setContentText("$senderName: $preview")
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The notification id is also the group id's hash, so a newer message replaces the
            // previous notification for that group.
            notificationManager.notify(groupId.hashCode(), notification)
        } catch (e: Exception) {
            // Any failure, such as a missing channel or permission, is only logged.
            Log.w("GroupManager", "Failed to show group notification: ${e.message}")
        }
    }

    /**
     * Toggle mute for a group
     */
    fun toggleGroupMute(groupId: String): Boolean {
        // Local only; nothing is sent to other members.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            val newMuteState = !group.isMuted
            currentGroups[index] = group.copy(isMuted = newMuteState)
            _groups.value = currentGroups
            saveGroups()

            // Update corresponding group conversation
            updateGroupConversations()

            Log.d("GroupManager", "Group ${group.name} muted=$newMuteState")
            // Returns the new state; an unknown group returns false, which looks the same as
            // unmuted.
            return newMuteState
        }
        return false
    }

    /**
     * Check if a group is muted
     */
    fun isGroupMuted(groupId: String): Boolean {
        // An unknown group counts as not muted.
        return _groups.value.find { it.id == groupId }?.isMuted ?: false
    }

    /**
     * Get group by ID
     */
    fun getGroupById(groupId: String): Group? {
        // Exact, case-sensitive match, unlike the lookups used for incoming traffic.
        return _groups.value.find { it.id == groupId }
    }

    /**
     * Get group messages as StateFlow
     */
    fun getGroupMessagesFlow(groupId: String): StateFlow<List<GroupMessage>> {
        // Returns a snapshot of the group's current messages
        return MutableStateFlow(_groupMessages.asStateFlow().value[groupId] ?: emptyList())
    }

    /**
     * Broadcast read receipt to group members (batched per group, 2s delay)
     */
    fun broadcastReadReceipt(groupId: String, messageId: String) {
        // The set ignores a repeated message id within the same pending batch.
        synchronized(pendingReadReceipts) {
            pendingReadReceipts.getOrPut(groupId) { mutableSetOf() }.add(messageId)
        }
        
        // Cancel existing flush job for this group and restart the timer
        readReceiptFlushJobs[groupId]?.cancel()
        // Every call restarts the group's 2 s timer. For example, receipts at 0 s, 1.5 s and 3 s
        // go out together in one batch at 5 s.
        readReceiptFlushJobs[groupId] = scope.launch {
            delay(READ_RECEIPT_DELAY_MS)
            // Runs only if no newer receipt cancelled this job during the delay.
            flushReadReceipts(groupId)
        }
    }
    
    /**
     * Flush pending read receipts for a group
     */
    private suspend fun flushReadReceipts(groupId: String) {
        // If the group is gone, the pending ids stay queued and are not sent.
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        // Get and clear pending messageIds for this group
        val messageIds = synchronized(pendingReadReceipts) {
            // The return inside the lock ends the whole method when nothing is pending for the
            // group.
            val ids = pendingReadReceipts[groupId] ?: return
            pendingReadReceipts.remove(groupId)
            ids.toList()
        }
        if (messageIds.isEmpty()) return
        
        try {
            // Send a single batched read receipt JSON to all group members
            val receiptJson = JSONObject().apply {
                // Receivers expand this batch in handleGroupUpdate into one read receipt per id.
                put("type", "read_receipt_batch")
                put("groupId", groupId)
                put("messageIds", org.json.JSONArray(messageIds))
                put("senderPublicKey", myPublicKey)
                put("timestamp", System.currentTimeMillis())
            }
            
            // Goes to every member except this device.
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
        // Both fields are required; a missing one throws to handleGroupUpdate.
        val groupId = json.getString("groupId")
        val messageId = json.getString("messageId")
        
        val messagesMap = _groupMessages.value.toMutableMap()
        val currentMessages = messagesMap[groupId]?.toMutableList() ?: return
        
        val index = currentMessages.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            val msg = currentMessages[index]
            // Sets isReadByRecipient, not isRead, so unread counts on this device are unaffected.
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
        // An unknown group sends nothing and applies nothing.
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()
        
        // Apply locally immediately
        applyReactionLocally(groupId, messageId, myPublicKey, emoji, isRemoval)
        
        // Broadcast to all members as a special container message
        scope.launch {
            try {
                val appleTimestamp = System.currentTimeMillis() / 1000.0 - 978307200.0
                // The sender's name is resolved from this device's own alias for itself, else the
                // first 8 characters of its key.
                val senderName = contactAliasResolver?.invoke(myPublicKey) ?: myPublicKey.take(8)
                
                val reactionJson = JSONObject().apply {
                    put("messageId", messageId)
                    put("emoji", emoji)
                    put("senderPublicKey", myPublicKey)
                    put("senderName", senderName)
                    put("timestamp", appleTimestamp)
                    // Receivers treat "remove" as removal and anything else as adding.
                    put("action", if (isRemoval) "remove" else "add")
                }
                
                // The reaction rides inside a normal group message; receivers catch the prefix
                // before storing.
                val reactionContent = "\uD83D\uDD25REACTION\uD83D\uDD25$reactionJson"
                // This container is only sent and never stored locally; the reaction itself was
                // applied above.
                val reactionContainer = GroupMessage(
                    id = UUID.randomUUID().toString(),
                    groupId = groupId,
                    senderPublicKey = myPublicKey,
                    senderName = "Me",
                    content = reactionContent,
                    timestamp = System.currentTimeMillis(),
                    isFromMe = true
                )
                
                // Through sendMessageToMembers, so the reaction also triggers a push to each
                // member.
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
        // All four fields are required, and removal is read from the boolean "isRemoval", unlike
        // the content-prefix path which reads "action".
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
        // A group or message not held here is ignored.
        val messagesMap = _groupMessages.value.toMutableMap()
        val currentMessages = messagesMap[groupId]?.toMutableList() ?: return
        
        val index = currentMessages.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            val msg = currentMessages[index]
            // A sender has one reaction per message. For example, {A:"👍"} plus A reacting "❤"
            // gives {A:"❤"}; a removal by A deletes A's entry whatever emoji it names.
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

    /**
     * Broadcasts a message deletion to all group members
     */
    fun broadcastMessageDeletion(groupId: String, messageId: String) {
        // An unknown group does nothing.
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

        // Applied here before the broadcast, so the local view changes at once.
        applyMessageDeletionLocally(groupId, messageId)

        scope.launch {
            try {
                val updateJson = JSONObject().apply {
                    put("type", "message_deleted")
                    put("groupId", groupId)
                    put("messageId", messageId)
                    put("senderPublicKey", myPublicKey)
                    put("timestamp", System.currentTimeMillis())
                }

                // Sent as a plain update to every member except this device.
                sendGroupUpdateToMembers(group, updateJson)
                Log.d(TAG, "Broadcast message deletion for $messageId in group $groupId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to broadcast message deletion: ${e.message}")
            }
        }
    }

    /**
     * Handles incoming message deletion
     */
    @Throws(JSONException::class)
    private fun handleMessageDeleted(json: JSONObject) {
        // Both fields are required; any held message with that id is blanked.
        val groupId = json.getString("groupId")
        val messageId = json.getString("messageId")

        applyMessageDeletionLocally(groupId, messageId)

        Log.d(TAG, "Message $messageId deleted in group $groupId")
    }

    /**
     * Applies message deletion locally
     */
    private fun applyMessageDeletionLocally(groupId: String, messageId: String) {
        // A soft delete: the entry stays with empty content and isDeleted set, so its id still
        // blocks duplicates and keeps its place.
        val currentMessages = _groupMessages.value.toMutableMap()
        val groupMsgs = currentMessages[groupId]?.toMutableList() ?: return

        val index = groupMsgs.indexOfFirst { it.id == messageId }
        if (index >= 0) {
            groupMsgs[index] = groupMsgs[index].copy(
                content = "",
                isDeleted = true
            )
            currentMessages[groupId] = groupMsgs
            _groupMessages.value = currentMessages
            saveMessages()
            updateGroupConversations()
        }
    }

    /**
     * Promotes a member to admin role (admin-only operation)
     */
    fun promoteToAdmin(groupId: String, memberPublicKey: String) {
        // Checks run in order: group exists, caller is admin, target is not already admin, target
        // is a member.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index < 0) return

        val group = currentGroups[index]
        val myPublicKey = cryptoManager.getPublicKeyString()

        if (myPublicKey !in group.adminPublicKeys) {
            Log.w(TAG, "Cannot promote: not an admin")
            return
        }

        if (memberPublicKey in group.adminPublicKeys) {
            Log.w(TAG, "Member is already an admin")
            return
        }

        if (memberPublicKey !in group.memberPublicKeys) {
            Log.w(TAG, "Cannot promote: not a group member")
            return
        }

        // The updated copy is written into the list the coroutine below reads.
        currentGroups[index] = group.copy(
            adminPublicKeys = group.adminPublicKeys + memberPublicKey,
            updatedAt = System.currentTimeMillis()
        )

        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()

        scope.launch {
            try {
                val updateJson = JSONObject().apply {
                    put("type", "admin_promoted")
                    put("groupId", groupId)
                    put("memberPublicKey", memberPublicKey)
                    put("promotedBy", myPublicKey)
                    put("timestamp", System.currentTimeMillis())
                }

                // Reads the updated copy, so the promoted member is among the recipients.
                sendGroupUpdateToMembers(currentGroups[index], updateJson)
                Log.d(TAG, "Promoted ${memberPublicKey.take(8)} to admin in group $groupId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to broadcast admin promotion: ${e.message}")
            }
        }
    }

    /**
     * Demotes an admin to regular member (admin-only operation, cannot demote creator)
     */
    fun demoteFromAdmin(groupId: String, memberPublicKey: String) {
        // Checks run in order: group exists, caller is admin, target is not the creator, target is
        // an admin.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index < 0) return

        val group = currentGroups[index]
        val myPublicKey = cryptoManager.getPublicKeyString()

        if (myPublicKey !in group.adminPublicKeys) {
            Log.w(TAG, "Cannot demote: not an admin")
            return
        }

        if (memberPublicKey == group.creatorPublicKey) {
            Log.w(TAG, "Cannot demote the group creator")
            return
        }

        if (memberPublicKey !in group.adminPublicKeys) {
            Log.w(TAG, "Member is not an admin")
            return
        }

        // The demoted key stays a member and receives the notice below.
        currentGroups[index] = group.copy(
            adminPublicKeys = group.adminPublicKeys.filter { it != memberPublicKey },
            updatedAt = System.currentTimeMillis()
        )

        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()

        scope.launch {
            try {
                val updateJson = JSONObject().apply {
                    put("type", "admin_demoted")
                    put("groupId", groupId)
                    put("memberPublicKey", memberPublicKey)
                    put("demotedBy", myPublicKey)
                    put("timestamp", System.currentTimeMillis())
                }

                sendGroupUpdateToMembers(currentGroups[index], updateJson)
                Log.d(TAG, "Demoted ${memberPublicKey.take(8)} from admin in group $groupId")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to broadcast admin demotion: ${e.message}")
            }
        }
    }

    /**
     * Handles admin promotion notification received from another user
     */
    @Throws(JSONException::class)
    private fun handleAdminPromoted(json: JSONObject) {
        // Exact id match; no membership check is made on the promoted key.
        val groupId = json.getString("groupId")
        val memberPublicKey = json.getString("memberPublicKey")

        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            // A key that is already admin is left as is, so repeated notices change nothing.
            if (memberPublicKey !in group.adminPublicKeys) {
                currentGroups[index] = group.copy(
                    adminPublicKeys = group.adminPublicKeys + memberPublicKey,
                    updatedAt = System.currentTimeMillis()
                )
                _groups.value = currentGroups
                saveGroups()
                updateGroupConversations()
                Log.d(TAG, "Admin promoted: ${memberPublicKey.take(8)} in group $groupId")
            }
        }
    }

    /**
     * Handles admin demotion notification received from another user
     */
    @Throws(JSONException::class)
    private fun handleAdminDemoted(json: JSONObject) {
        // Both fields are required; demoting a key that is not admin still saves and refreshes.
        val groupId = json.getString("groupId")
        val memberPublicKey = json.getString("memberPublicKey")

        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            currentGroups[index] = group.copy(
                adminPublicKeys = group.adminPublicKeys.filter { it != memberPublicKey },
                updatedAt = System.currentTimeMillis()
            )
            _groups.value = currentGroups
            saveGroups()
            updateGroupConversations()
            Log.d(TAG, "Admin demoted: ${memberPublicKey.take(8)} in group $groupId")
        }
    }

    /**
     * Recipients are all members except this device.
     */
    private suspend fun sendGroupUpdateToMembers(group: Group, update: JSONObject) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        val recipients = group.memberPublicKeys.filter { it != myPublicKey }

        // For example, a group whose only member is this device sends nothing.
        if (recipients.isEmpty()) {
            return
        }

        val envelopeJson = JSONObject()
        envelopeJson.put("type", "group_update")
        envelopeJson.put("groupId", group.id)
        envelopeJson.put("senderKey", myPublicKey)
        envelopeJson.put("recipientKeys", org.json.JSONArray(recipients))
        // Seconds since the Apple reference date, 2001-01-01 UTC
        envelopeJson.put("timestamp", System.currentTimeMillis() / 1000.0 - 978307200.0)

        // Content is only Base64-encoded here; the whole payload is encrypted below
        val contentStr = update.toString()
        val contentData = contentStr.toByteArray(Charsets.UTF_8)
        envelopeJson.put("content", Base64.encodeToString(contentData, Base64.NO_WRAP))

        // Derive the envelope key from the group ID
        val groupKey = deriveGroupKey(group.id)
        val envelopeKey = deriveGroupEnvelopeKey(groupKey)

        val payloadStr = envelopeJson.toString()
        val payloadData = payloadStr.toByteArray(Charsets.UTF_8)

        // AES-GCM encryption with a random 12-byte nonce
        val nonce = ByteArray(12)
        java.security.SecureRandom().nextBytes(nonce)

        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        val secretSpec = javax.crypto.spec.SecretKeySpec(envelopeKey, "AES")
        val gcmSpec = javax.crypto.spec.GCMParameterSpec(128, nonce)
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretSpec, gcmSpec)

        val ciphertextWithTag = cipher.doFinal(payloadData)

        // Envelope version 2 with the AES-GCM fields
        val finalEnvelope = JSONObject()
        finalEnvelope.put("v", 2)
        finalEnvelope.put("envelope", Base64.encodeToString(ciphertextWithTag, Base64.NO_WRAP))
        finalEnvelope.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
        finalEnvelope.put("hint", group.id.take(4))

        // The encrypted envelope is not sent; members receive the plain update behind a type prefix
        val typePrefix = "\ud83d\udce2GROUP_UPDATE\ud83d\udce2"
        val prefixedPayload = typePrefix + update.toString()

        // Send to each member
        recipients.forEach { recipientKey ->
            try {
                // Each recipient gets the plain update behind the prefix through the relay, and a
                // failure for one recipient is logged without stopping the rest.
                vpsClient.sendMessage(recipientKey, prefixedPayload)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to send group update to ${recipientKey.take(8)}: ${e.message}")
            }
        }
    }

    /**
     * Cancelling ends the broadcast loop, the peer watcher, pending read-receipt flushes and any
     * sends in flight. Later launch calls on this scope do not run their work, so the instance
     * cannot be restarted.
     */
    fun cleanup() {
        scope.cancel()
    }

    /**
     * A discovered group that can be joined.
     */
    data class DiscoveredGroup(
        val groupId: String,
        val groupName: String,
        val adminPublicKey: String,
        val memberCount: Int,
        val avatar: String?,
        val timestamp: Long
    )
}
