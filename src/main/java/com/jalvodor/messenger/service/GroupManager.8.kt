package com.jalvodor.messenger.service

import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupConversation
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.network.encryption.CryptoManager
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager,
    private val prefs: SharedPreferences
) {

    // ── State ─────────────────────────────────────────────────────

    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())

    private val _groupConversations = MutableStateFlow<List<GroupConversation>>(emptyList())

    // ── Handle incoming group event ───────────────────────────────

    private fun handleGroupCreated(json: JSONObject, senderPublicKey: String) {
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
            Base64.decode(encryptionKeyB64, Base64.NO_WRAP) else null
        val groupImage = if (groupImageB64.isNotEmpty()) {
            try { Base64.decode(groupImageB64, Base64.NO_WRAP) } catch (_: Exception) { null }
        } else null

        val current = _groups.value.toMutableList()
        val existingIndex = current.indexOfFirst { it.id.equals(groupId, ignoreCase = true) }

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
        handleGroupCreated(json, "")  // Re-parse full group object for add member
    }

    private fun handleMemberRemoved(json: JSONObject) {
        val groupId = json.getString("groupId")
        val removedMember = json.getString("memberPublicKey")
        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            val group = current[index]
            current[index] = group.copy(
                memberPublicKeys = group.memberPublicKeys.filter { it != removedMember },
                updatedAt = System.currentTimeMillis()
            )
            _groups.value = current
            saveGroups()
        }
    }

    private fun handleGroupDeletedNotification(json: JSONObject) {
        val groupId = json.getString("groupId")
        val current = _groups.value.toMutableList()
        current.removeAll { it.id == groupId }
        _groups.value = current
        saveGroups()
        updateGroupConversations()
    }

    private fun handleKeyRotation(json: JSONObject) {
        val groupId = json.getString("groupId")
        val encryptionKeyB64 = json.getString("encryptionKey")
        val encryptionKey = Base64.decode(encryptionKeyB64, Base64.NO_WRAP)
        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id == groupId }
        if (index >= 0) {
            current[index] = current[index].copy(encryptionKey = encryptionKey)
            _groups.value = current
            saveGroups()
        }
    }

    // ── Conversations ─────────────────────────────────────────────

    private fun updateGroupConversations() {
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
        try {
            val groupsJson = prefs.getString("groups_data", null) ?: return
            val array = JSONArray(groupsJson)
            val list = mutableListOf<Group>()

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val groupId = obj.getString("id")
                val name = obj.getString("name")
                val description = obj.optString("description", "")
                val creatorPublicKey = obj.getString("creator")
                val membersArray = obj.getJSONArray("members")
                val adminsArray = obj.getJSONArray("admins")
                val members = mutableListOf<String>()
                for (j in 0 until membersArray.length()) members.add(membersArray.getString(j))
                val admins = mutableListOf<String>()
                for (j in 0 until adminsArray.length()) admins.add(adminsArray.getString(j))
                val encKeyB64 = obj.optString("encryptionKey", "")
                val encKey = if (encKeyB64.isNotEmpty())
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
        val current = _groups.value.toMutableList()
        val index = current.indexOfFirst { it.id.equals(groupId, ignoreCase = true) }
        if (index < 0) {
            // Group not found locally — create it from broadcast
            if (groupName == null) {
                Log.w("GroupManager", "📢 applyiOSGroupUpdateBroadcast: group $groupId not found and no name — cannot create")
                return
            }
            val memberKeys = parseMemberKeys(membersJson)
            val adminKeys = parseAdminKeys(membersJson)
            val isPublic = groupType == "public"
            val myKey = cryptoManager.publicKeyString
            val resolvedCreatorKey = adminPublicKey ?: adminKeys.firstOrNull() ?: ""
            // Without a member list, fall back to the admin and this device
            val resolvedMembers = if (memberKeys.isEmpty())
                listOfNotNull(adminPublicKey, myKey).distinct()
            else memberKeys
            val resolvedAdmins = if (adminKeys.isEmpty())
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
            current.add(newGroup)
            _groups.value = current
            saveGroups()
            updateGroupConversations()
            Log.d("GroupManager", "📢 ✅ Created new group from iOS broadcast: '$groupName' (${groupId.take(8)}, isPublic=$isPublic, members=${newGroup.memberPublicKeys.size})")
            return
        }

        var updated = current[index]
        
        val oldName = updated.name
        
        if (!groupName.isNullOrEmpty()) {
            updated = updated.copy(name = groupName)
            Log.d("GroupManager", "📢 Group renamed: '$oldName' → '$groupName'")
        }

        val memberKeys = parseMemberKeys(membersJson)
        val adminKeys = parseAdminKeys(membersJson)
        if (memberKeys.isNotEmpty()) updated = updated.copy(memberPublicKeys = memberKeys)
        if (adminKeys.isNotEmpty()) updated = updated.copy(adminPublicKeys = adminKeys)
        if (groupImageBytes != null && groupImageBytes.isNotEmpty()) {
            updated = updated.copy(groupImage = groupImageBytes)
            Log.d("GroupManager", "📢 Group picture updated (${groupImageBytes.size} bytes)")
        }

        // iOS: When admin change is notified, make sure adminKey is in admins list
        if (!adminPublicKey.isNullOrEmpty() && adminPublicKey !in updated.adminPublicKeys) {
            val updatedAdmins = updated.adminPublicKeys + adminPublicKey
            updated = updated.copy(adminPublicKeys = updatedAdmins)
        }

        // iOS: Set isPublic based on groupType field
        if (groupType != null) {
            updated = updated.copy(isPublic = groupType == "public")
        }

        current[index] = updated.copy(updatedAt = System.currentTimeMillis())
        _groups.value = current
        saveGroups()
        updateGroupConversations()
    }
}
