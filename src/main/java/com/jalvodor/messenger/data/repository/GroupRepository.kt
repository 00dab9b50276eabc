/*
 * Keeps the device's group chats and their messages in the local database and exposes them as
 * state flows for observers. The group list flow is filled by a collector that starts when the
 * repository is built. Message flows are created per group the first time a caller asks for them.
 * Each flow is then kept in sync by its own collector on the IO scope. Sending stores the message
 * locally and appends it to the cached flow. It then encrypts a JSON payload separately for each
 * other member and hands it to the VPS client. Reactions and deletions only change local storage.
 */
package com.jalvodor.messenger.data.repository

import android.util.Log
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.local.GroupDao
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.mesh.MeshNetworkManager
import com.jalvodor.messenger.network.vps.VPSClient
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * Repository for managing group chats
 */
@Singleton
class GroupRepository @Inject constructor(
    private val database: AppDatabase,
    private val vpsClient: VPSClient,
    private val meshManager: MeshNetworkManager,
    private val crossPlatformMesh: CrossPlatformMesh,
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "GroupRepository"
    }

    /**
     * The DAO is looked up once at construction and shared by every method.
     */
    private val groupDao = database.groupDao()
    /**
     * Collectors launched here run until their DAO flow ends or throws; nothing cancels this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Holds an empty list until the DAO flow's first emission arrives, so early readers see no
     * groups.
     */
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    val groups: StateFlow<List<Group>> = _groups.asStateFlow()

    /**
     * Cache of message flows keyed by group id, filled lazily by getGroupMessages and emptied per
     * group by deleteGroup.
     */
    private val groupMessages = mutableMapOf<String, MutableStateFlow<List<GroupMessage>>>()

    init {
        loadGroups()
    }

    private fun loadGroups() {
        scope.launch {
            try {
                // Each emission replaces the whole list; if the flow throws, collection stops for
                // good after the log line, with no retry.
                groupDao.getAllGroups().collect { groups ->
                    _groups.value = groups
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load groups: ${e.message}")
            }
        }
    }

    /**
     * Create a new group
     */
    suspend fun createGroup(
        name: String,
        description: String = "",
        memberPublicKeys: List<String>,
        isPublic: Boolean = false,
        groupImage: ByteArray? = null
    ): Group {
        val myPublicKey = cryptoManager.getPublicKeyString()

        // Members are the given keys plus the creator, deduplicated in first-seen order: given [A,
        // B, A] with own key C, the result is [A, B, C].
        val group = Group(
            id = UUID.randomUUID().toString(),
            name = name,
            description = description,
            creatorPublicKey = myPublicKey,
            memberPublicKeys = (memberPublicKeys + myPublicKey).distinct(),
            adminPublicKeys = listOf(myPublicKey), // Creator is first admin
            groupImage = groupImage,
            createdAt = System.currentTimeMillis(),
            updatedAt = System.currentTimeMillis(),
            isPublic = isPublic,
            encryptionKey = cryptoManager.generateSymmetricKey()
        )

        // The group is stored before members are notified, so a failed insert stops the
        // notification as well.
        groupDao.insertGroup(group)

        // Notify all members
        notifyGroupCreated(group)

        Log.d(TAG, "Created group: ${group.name} with ${group.memberPublicKeys.size} members")
        return group
    }

    /**
     * Get group by ID
     */
    suspend fun getGroupById(groupId: String): Group? {
        return groupDao.getGroupById(groupId)
    }

    /**
     * Update group info
     */
    suspend fun updateGroup(group: Group) {
        val updatedGroup = group.copy(updatedAt = System.currentTimeMillis())
        groupDao.updateGroup(updatedGroup)

        // Notify members of update
        notifyGroupUpdated(group)
    }

    /**
     * Delete group
     */
    suspend fun deleteGroup(groupId: String) {
        // Removing the cache entry makes any still-running collector for this id a no-op, because
        // it writes through a null-safe lookup.
        groupDao.deleteGroup(groupId)
        groupMessages.remove(groupId)
    }

    /**
     * Leave a group
     */
    suspend fun leaveGroup(groupId: String) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        val group = getGroupById(groupId) ?: return

        // Remove self from members
        val updatedMembers = group.memberPublicKeys - myPublicKey

        // Example: members [C] minus own key C is empty, so the group is deleted instead of saved
        // with no members.
        if (updatedMembers.isEmpty()) {
            // Last member - delete group
            deleteGroup(groupId)
        } else {
            // Update group
            val updatedGroup = group.copy(
                memberPublicKeys = updatedMembers,
                updatedAt = System.currentTimeMillis()
            )
            groupDao.updateGroup(updatedGroup)

            // Notify other members
            notifyMemberLeft(group, myPublicKey)
        }
    }

    /**
     * Get messages for a group
     */
    fun getGroupMessages(groupId: String): Flow<List<GroupMessage>> {
        // The first call for an id creates an empty flow and starts its loader; later calls reuse
        // that flow.
        if (!groupMessages.containsKey(groupId)) {
            groupMessages[groupId] = MutableStateFlow(emptyList())
            loadGroupMessages(groupId)
        }
        // Returns a read-only view, so callers cannot push values into the cache.
        return groupMessages[groupId]!!.asStateFlow()
    }

    private fun loadGroupMessages(groupId: String) {
        scope.launch {
            try {
                // A DAO emission overwrites the whole list, including any message appended
                // optimistically by sendGroupMessage.
                groupDao.getGroupMessages(groupId).collect { messages ->
                    groupMessages[groupId]?.value = messages
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to load group messages: ${e.message}")
            }
        }
    }

    /**
     * Send message to group
     */
    suspend fun sendGroupMessage(group: Group, message: GroupMessage) {
        // Save locally first
        groupDao.insertGroupMessage(message)

        // Update flow
        val currentMessages = groupMessages[group.id]?.value ?: emptyList()
        // If getGroupMessages was never called for this group, there is no cache entry, and the
        // message exists only in the database.
        groupMessages[group.id]?.value = currentMessages + message

        // Encrypt for each member and send
        val messageJson = "{\"groupId\":\"${group.id}\",\"messageId\":\"${message.id}\"," +
            "\"content\":${JSONObject.quote(message.content)},\"sender\":\"${message.senderPublicKey}\"," +
            "\"senderName\":${JSONObject.quote(message.senderName)},\"timestamp\":${message.timestamp}}"

        // Send to all members (except self)
        for (memberKey in group.memberPublicKeys) {
            // The own key is skipped, so the sender never receives their own copy.
            if (memberKey != cryptoManager.getPublicKeyString()) {
                // Each member has its own try, so one failed encryption or send does not stop
                // delivery to the rest.
                try {
                    // Encrypt message for this member
                    val encryptedMessage = cryptoManager.encryptMessage(messageJson, memberKey)

                    // Send via VPS
                    val messageId = "group_${message.id}"
                    // Every recipient gets the same id, "group_" followed by the message id.
                    vpsClient.sendMessage(memberKey, encryptedMessage, messageId)

                } catch (e: Exception) {
                    Log.e(TAG, "Failed to send to member $memberKey: ${e.message}")
                }
            }
        }

        // The logged count is the member count minus one, whatever number of sends actually
        // succeeded.
        Log.d(TAG, "Sent group message to ${group.memberPublicKeys.size - 1} members")
    }

    /**
     * Add reaction to message
     */
    suspend fun addReaction(messageId: String, emoji: String, userPublicKey: String) {
        // An unknown message id returns without error.
        val message = groupDao.getMessageById(messageId) ?: return
        val reactions = message.reactions.toMutableMap()
        // A user holds at most one reaction, so a new emoji replaces theirs: {A: 👍} becomes {A: ❤}
        // when A reacts with ❤.
        reactions[userPublicKey] = emoji

        val updatedMessage = message.copy(reactions = reactions)
        // The changed copy is written back through the same insert used for new messages.
        groupDao.insertGroupMessage(updatedMessage)
    }

    /**
     * Remove reaction
     */
    suspend fun removeReaction(messageId: String, userPublicKey: String) {
        val message = groupDao.getMessageById(messageId) ?: return
        val reactions = message.reactions.toMutableMap()
        // Removing a user who has no reaction leaves the map unchanged, but it is still written
        // back.
        reactions.remove(userPublicKey)

        val updatedMessage = message.copy(reactions = reactions)
        groupDao.insertGroupMessage(updatedMessage)
    }

    /**
     * Delete message for everyone
     */
    suspend fun deleteMessageForEveryone(messageId: String) {
        // Deletion happens only in local storage; nothing is sent to members here.
        groupDao.deleteMessage(messageId)
    }

    /**
     * Each notify helper below only writes a debug log line.
     */
    private suspend fun notifyGroupCreated(group: Group) {
        Log.d(TAG, "Notifying members of new group: ${group.name}")
    }

    private suspend fun notifyGroupUpdated(group: Group) {
        Log.d(TAG, "Notifying members of group update: ${group.name}")
    }

    private suspend fun notifyMemberLeft(group: Group, memberKey: String) {
        Log.d(TAG, "Notifying members that $memberKey left group: ${group.name}")
    }
}
