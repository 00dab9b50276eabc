package com.jalvodor.messenger.service

import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.network.encryption.CryptoManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager
) {
    companion object {
        private const val TAG = "GroupManager"
    }

    /**
     * SupervisorJob keeps one failed notification or key job from cancelling the others on this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Groups list
    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    /**
     * Update group settings (name, description, image).
     */
    fun updateGroup(
        groupId: String,
        name: String? = null,
        description: String? = null,
        groupImage: ByteArray? = null
    ) {
        // Edits a copy and then assigns it whole, so collectors of the flow always see a new list
        // instance.
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            // A null argument keeps the current value, so these fields cannot be cleared to null
            // here.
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
                notifyGroupUpdated(updated)
            }
        }
    }

    /**
     * Add a member to a group
     */
    fun addMember(groupId: String, memberPublicKey: String) {
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            // A duplicate add does nothing: no save, no system message and no key sent.
            if (!group.memberPublicKeys.contains(memberPublicKey)) {
                val updated = group.copy(
                    memberPublicKeys = group.memberPublicKeys + memberPublicKey,
                    lastActivity = System.currentTimeMillis()
                )
                currentGroups[index] = updated
                _groups.value = currentGroups
                saveGroups()
                updateGroupConversations()

                // Shows only the first 8 characters of the key followed by an ellipsis.
                val who = memberPublicKey.take(8) + "..."
                postSystemMessage(groupId, "$who joined the group")

                // Send the group key to the new member
                scope.launch {
                    // Uses the updated group so the key goes out with the member list that already
                    // includes the new member.
                    sendGroupKeyToMember(updated, memberPublicKey)
                }
            }
        }
    }

    /**
     * Remove a member from a group (also drops them from the admin list)
     */
    fun removeMember(groupId: String, memberPublicKey: String) {
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            val group = currentGroups[index]
            val myPublicKey = cryptoManager.getPublicKeyString()
            val isSelfLeaving = memberPublicKey == myPublicKey
            // Filtering removes every copy of the key, and a key that is not present leaves the
            // lists unchanged but still saves, posts a message and rotates the key.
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

            val who = if (isSelfLeaving) "You" else memberPublicKey.take(8) + "..."
            postSystemMessage(groupId, "$who left the group")

            // Rotate the group key
            scope.launch {
                // The key is rotated with the already-filtered member list, so the removed member
                // is left out of the new key.
                rotateGroupKey(updated)
            }
        }
    }

    /**
     * Leave a group
     */
    fun leaveGroup(groupId: String) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Runs first so the leave is saved, posted as "You left the group" and followed by a key
        // rotation for the remaining members before the group is dropped locally.
        removeMember(groupId, myPublicKey)

        // Remove group locally
        val currentGroups = _groups.value.toMutableList()
        // removeMember has already dropped our key from this group's members, so this matches only
        // that group; a group we were not in is removed too, since the key check then holds.
        currentGroups.removeAll { it.id == groupId && !it.memberPublicKeys.contains(myPublicKey) }
        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()
    }

    /**
     * Pin a message to the group
     */
    fun pinMessage(groupId: String, messageId: String) {
        val currentGroups = _groups.value.toMutableList()
        val index = currentGroups.indexOfFirst { it.id == groupId }

        if (index >= 0) {
            currentGroups[index] = currentGroups[index].copy(
                pinnedMessageId = messageId,
                lastActivity = System.currentTimeMillis()
            )
            _groups.value = currentGroups
            saveGroups()
            // Unpinning posts no system message, unlike pinning.
            postSystemMessage(groupId, "A message was pinned")
        }
    }

    /**
     * Unpin message
     */
    fun unpinMessage(groupId: String) {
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
        val currentGroups = _groups.value.toMutableList()
        val group = currentGroups.find { it.id == groupId } ?: return

        // Check if admin
        val myPublicKey = cryptoManager.getPublicKeyString()
        // Only a listed admin may delete; anyone else gets a warning and the list is unchanged.
        if (!group.adminPublicKeys.contains(myPublicKey)) {
            Log.w(TAG, "Cannot delete group: not an admin")
            return
        }

        // Notify group members before deleting
        scope.launch {
            notifyGroupDeleted(group)
        }

        currentGroups.removeAll { it.id == groupId }
        _groups.value = currentGroups
        saveGroups()
        updateGroupConversations()
    }

}
