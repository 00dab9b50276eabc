package com.jalvodor.messenger.service

import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import java.security.MessageDigest
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    private val _groups = MutableStateFlow<List<Group>>(emptyList())

    /**
     * Derive a group key from the group id (case-insensitive) with SHA-256
     */
    internal fun deriveGroupKey(groupId: String): ByteArray {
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
        val updateJson = org.json.JSONObject().apply {
            put("type", "member_added")
            put("groupId", group.id)
            put("name", group.name)
            put("members", org.json.JSONArray(group.memberPublicKeys))
            put("encryptionKey", android.util.Base64.encodeToString(group.encryptionKey, android.util.Base64.NO_WRAP))
        }
        
        val signedUpdate = "📢GROUP_UPDATE📢" + updateJson.toString()
        vpsClient.sendMessage(memberPublicKey, signedUpdate)
    }
    
    /**
     * Rotate group encryption key; does nothing if the group is not known locally
     */
    private suspend fun rotateGroupKey(group: Group) {
        // Generate new key
        val keyGen = javax.crypto.KeyGenerator.getInstance("AES")
        keyGen.init(256)
        val newKey = keyGen.generateKey().encoded
        
        // Update local group
        val updatedGroups = _groups.value.toMutableList()
        val index = updatedGroups.indexOfFirst { it.id == group.id }
        if (index >= 0) {
            updatedGroups[index] = group.copy(encryptionKey = newKey)
            _groups.value = updatedGroups
            saveGroups()
        } else {
            return
        }
        
        // Notify the other members of the new key
        val updateJson = org.json.JSONObject().apply {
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
    
}
