package com.jalvodor.messenger.service

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.CrossPlatformPeer
import com.jalvodor.messenger.network.vps.VPSClient
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID
import javax.crypto.KeyGenerator
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

@Singleton
class GroupManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient,
    var onGroupMessageForBots: ((String, String, String) -> Unit)? = null,
    var contactAliasResolver: ((String) -> String?)? = null,
    private val crossPlatformMesh: CrossPlatformMesh
) {
    companion object {
        private const val TAG = "GroupManager"
        private const val GROUP_MESSAGE_PREFIX = "👥GROUP_MESSAGE👥"

        const val GROUP_UPDATE_PREFIX = "📢GROUP_UPDATE📢"
        const val LOCATION_PREFIX = "📍LOCATION📍"
        private const val REACTION_PREFIX = "🔥REACTION🔥"

        // Map iOS media type strings to Android MediaType
        fun mapIOSMediaType(iosValue: String): MediaType? {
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
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    val groupMessages: StateFlow<Map<String, List<GroupMessage>>> = _groupMessages.asStateFlow()

    private val _groupConversations = MutableStateFlow<List<GroupConversation>>(emptyList())
    val groupConversations: StateFlow<List<GroupConversation>> = _groupConversations.asStateFlow()

    private val _discoveredGroups = MutableStateFlow<List<DiscoveredGroup>>(emptyList())
    val discoveredGroups: StateFlow<List<DiscoveredGroup>> = _discoveredGroups.asStateFlow()

    private val prefs: SharedPreferences = context.getSharedPreferences("groups", Context.MODE_PRIVATE)

    private val mediaDir = File(context.filesDir, "group_media").also { it.mkdirs() }

    /**
     * Groups and messages are loaded before discovery starts, so the membership check in the ad
     * callback sees stored groups.
     */
    init {
        loadGroups()
        loadMessages()
        setupCrossPlatformGroupDiscovery()
        setupPeerConnectSync()
    }

    /**
     * These maps are declared after init, so they are not yet initialised while init runs and must
     * not be touched from the setup calls.
     */
    private val pendingReadReceipts = mutableMapOf<String, MutableSet<String>>()
    private val readReceiptFlushJobs = mutableMapOf<String, Job>()

    @Throws(IOException::class)
    private fun saveMediaToFile(messageId: String, data: ByteArray): String {
        // The file name comes from messageId alone, so saving again with the same id overwrites
        // earlier media.
        val file = File(mediaDir, "$messageId.media")
        file.writeBytes(data)
        return file.absolutePath
    }

    private fun loadMediaFromFile(path: String): ByteArray? {
        return try {
            // Returns null both when the file is missing and when reading fails.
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
        crossPlatformMesh.addGroupAdCallback { adJson ->
            try {
                val json = JSONObject(adJson)
                val groupId = json.getString("groupId")
                val groupName = json.getString("groupName")
                val adminPublicKey = json.getString("adminPublicKey")
                val memberCount = json.optInt("memberCount", 1)
                val avatar = json.optString("avatar", null)
                // Incoming ads default to local epoch milliseconds when the field is missing,
                // while our own ads send reference-date seconds, so the two timestamp scales are
                // not comparable as stored.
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
                // A repeated ad for the same groupId replaces the earlier entry instead of adding
                // a duplicate, so the list holds the latest ad per id.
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
            // The first broadcast waits five seconds after construction, then repeats until the
            // scope is cancelled; a failure for one group is caught per group so the loop keeps
            // running.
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
            crossPlatformMesh.connectedPeers.collect { peers ->
                val currentPeers = peers.toSet()
                // Only peers absent from the previous emission count as new; a peer that drops and
                // reconnects is counted again because previousPeers is replaced on every emission.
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
        val publicGroups = _groups.value.filter { it.isPublic }
        // Returns before fetching the public key, so nothing is sent while no group is public.
        if (publicGroups.isEmpty()) return

        val myPublicKey = cryptoManager.getPublicKeyString()
        for (group in publicGroups) {
            try {
                val adJson = JSONObject().apply {
                    put("groupId", group.id)
                    put("groupName", group.name)
                    put("adminPublicKey", group.creatorPublicKey)
                    put("memberCount", group.memberPublicKeys.size)
                    // The avatar is always sent as JSON null, so receivers fall back to their
                    // default for it.
                    put("avatar", JSONObject.NULL)
                    // Seconds relative to the Mac reference date (2001-01-01 UTC)
                    put("timestamp", (System.currentTimeMillis() / 1000.0) - 978307200.0)
                }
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
        isPublic: Boolean = false
    ): Group {
        val myPublicKey = cryptoManager.getPublicKeyString()

        val keyGenerator = KeyGenerator.getInstance("AES")
        keyGenerator.init(256)
        // A fresh 256-bit AES key is generated per group; these raw bytes are stored on the Group
        // and are the only copy created here.
        val groupKeyBytes = keyGenerator.generateKey().encoded

        val group = Group(
            id = UUID.randomUUID().toString(),
            name = name,
            description = description,
            creatorPublicKey = myPublicKey,
            memberPublicKeys = (memberPublicKeys + myPublicKey).distinct(),
            adminPublicKeys = listOf(myPublicKey),
            groupKeyBytes = groupKeyBytes,
            createdAt = System.currentTimeMillis(),
            isPublic = isPublic
        )

        // The list is copied and reassigned so StateFlow collectors see a new value; mutating it
        // in place would not emit.
        val currentGroups = _groups.value.toMutableList()
        currentGroups.add(group)
        _groups.value = currentGroups
        // Persist and rebuild conversations before notifying peers or broadcasting, so the group
        // exists locally even if those network steps fail.
        saveGroups()
        updateGroupConversations()

        scope.launch { notifyGroupCreated(group) }
        // Public groups are advertised at once rather than waiting up to 30 seconds for the
        // periodic loop; this runs on the caller's thread.
        if (isPublic) broadcastPublicGroupsViaMesh()

        Log.d(TAG, "Created group: ${group.name} with ${group.memberPublicKeys.size} members")
        return group
    }

}
