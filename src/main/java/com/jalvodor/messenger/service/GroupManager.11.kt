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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // All groups this user is a member of
    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    // Messages for each group. Key is group ID, value is list of messages.
    private val _groupMessages = MutableStateFlow<Map<String, MutableList<GroupMessage>>>(emptyMap())

    companion object {
        private const val TAG = "GroupManager"
    }

    /**
     * Broadcasts a message deletion to all group members
     */
    fun broadcastMessageDeletion(groupId: String, messageId: String) {
        val group = _groups.value.find { it.id == groupId } ?: return
        val myPublicKey = cryptoManager.getPublicKeyString()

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
        val groupId = json.getString("groupId")
        val messageId = json.getString("messageId")

        applyMessageDeletionLocally(groupId, messageId)

        Log.d(TAG, "Message $messageId deleted in group $groupId")
    }

    /**
     * Applies message deletion locally
     */
    private fun applyMessageDeletionLocally(groupId: String, messageId: String) {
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
        val groupId = json.getString("groupId")
        val memberPublicKey = json.getString("memberPublicKey")

        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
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

}
