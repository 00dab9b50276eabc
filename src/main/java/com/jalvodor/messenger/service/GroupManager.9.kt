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
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.ui.MainActivity
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service for managing groups and group messaging
 */
@Singleton
class GroupManager @Inject constructor(
    private val context: Context
) {
    /**
     * MODE_PRIVATE limits the file to this app. Groups and messages are kept under separate keys
     * in the same file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("oshi_groups", Context.MODE_PRIVATE)
    
    private val _groups = MutableStateFlow<List<Group>>(emptyList())
    
    private val _groupMessages = MutableStateFlow<Map<String, List<GroupMessage>>>(emptyMap())
    
    /**
     * Save groups to preferences
     */
    private fun saveGroups() {
        try {
            val jsonArray = JSONArray()
            _groups.value.forEach { group ->
                val json = JSONObject().apply {
                    put("id", group.id)
                    put("name", group.name)
                    put("description", group.description)
                    put("creator", group.creatorPublicKey)
                    put("members", JSONArray(group.memberPublicKeys))
                    put("admins", JSONArray(group.adminPublicKeys))
                    put("createdAt", group.createdAt)
                    put("updatedAt", group.updatedAt)
                    put("isPublic", group.isPublic)
                    put("isMuted", group.isMuted)
                    // Optional byte fields are written only when they are non-null, so readers
                    // must treat their absence as null.
                    group.encryptionKey?.let {
                        put("encryptionKey", Base64.encodeToString(it, Base64.NO_WRAP))
                    }
                    group.groupImage?.let {
                        put("groupImage", Base64.encodeToString(it, Base64.NO_WRAP))
                    }
                }
                jsonArray.put(json)
            }
            // apply() writes asynchronously. The whole group list is rewritten on every save, so
            // the last call decides what is persisted.
            prefs.edit().putString("groups_data", jsonArray.toString()).apply()
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to save groups: ${e.message}")
        }
    }
    
    /**
     * Save messages to preferences
     */
    private fun saveMessages() {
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
                        msg.mediaType?.let { put("mediaType", it.name) }

                        // Payloads over 100000 bytes go to a file and only the returned path is
                        // stored, so the preferences string never carries them. Smaller payloads
                        // are inlined as Base64, which adds about a third (100000 bytes become
                        // about 133336 characters).
                        msg.mediaData?.let { data ->
                            if (data.size > 100000) {
                                // Large media - save to file
                                try {
                                    val path = saveMediaToFile(msg.id, data)
                                    put("mediaPath", path)
                                } catch (e: Exception) {
                                    // Skip media if can't save
                                }
                            } else {
                                put("mediaData", Base64.encodeToString(data, Base64.NO_WRAP))
                            }
                        }

                        msg.replyToId?.let { put("replyToId", it) }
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
            
            // All groups' messages are serialised into one string under a single key, so its size
            // grows with every stored message and inline media.
            prefs.edit().putString("group_messages_data", jsonObject.toString()).apply()
        } catch (e: Exception) {
            Log.e("GroupManager", "Failed to save messages: ${e.message}")
        }
    }
    
    /**
     * Load messages from preferences
     */
    private fun loadMessages() {
        try {
            // With no saved data, the function returns and the in-memory map keeps its empty
            // initial value.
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
                    // Inline Base64 wins over a file path. If the string is present but fails to
                    // decode, the result is null and the mediaPath fallback below is tried
                    // instead.
                    val mediaDataBytes = (if (mediaDataBase64.isNotEmpty()) {
                        try {
                            Base64.decode(mediaDataBase64, Base64.NO_WRAP)
                        } catch (e: Exception) {
                            null
                        }
                    } else {
                        null
                    }) ?: run {
                        // A message saved with neither field, or whose file save failed, ends up
                        // with null media data, the same as a message that never had media.
                        val path = msgJson.optString("mediaPath", "")
                        if (path.isNotEmpty()) {
                            loadMediaFromFile(path)
                        } else {
                            null
                        }
                    }

                    // id, groupId and senderPublicKey use getString, so one message missing any of
                    // them throws. The outer catch then drops every group's messages and leaves
                    // the current state unchanged.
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
                            // An unknown or renamed enum constant in stored data turns into a null
                            // media type rather than aborting the whole load.
                            if (it.isNotEmpty()) try { MediaType.valueOf(it) } catch (e: Exception) { null } else null
                        },
                        mediaData = mediaDataBytes,
                        replyToId = if (msgJson.has("replyToId")) msgJson.getString("replyToId") else null,
                        reactions = if (msgJson.has("reactions")) {
                            // Reaction values are read back as strings, which matches how they
                            // were written as key/value pairs.
                            val rj = msgJson.getJSONObject("reactions")
                            buildMap { rj.keys().forEach { k -> put(k, rj.getString(k)) } }
                        } else emptyMap()
                    )
                    messages.add(msg)
                }
                // Sorting by timestamp on load means the order of the stored array does not
                // matter. Messages with a missing timestamp take the load time and so sort last.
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
            val intent = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP reuses an existing MainActivity on the back stack, and the groupId
                // extra tells it which group to open.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("groupId", groupId)
            }
            // The request code comes from the group id, so each group keeps its own PendingIntent
            // and extras. FLAG_ONE_SHOT lets it fire only once.
            val pendingIntent = PendingIntent.getActivity(
                context, groupId.hashCode(), intent,
                PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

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
            // The notification id is the same hash, so a new message in a group replaces that
            // group's earlier notification instead of stacking. Two ids with the same hash share
            // one slot.
            notificationManager.notify(groupId.hashCode(), notification)
        } catch (e: Exception) {
            Log.w("GroupManager", "Failed to show group notification: ${e.message}")
        }
    }

    /**
     * Toggle mute for a group
     */
    fun toggleGroupMute(groupId: String): Boolean {
        // The code copies the list, replaces one element and assigns it back, so collectors of the
        // StateFlow see a new list instance. Mutating the list in place would not emit.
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
            return newMuteState
        }
        // An unknown group id returns false, which looks the same as "now unmuted".
        return false
    }

    /**
     * Check if a group is muted
     */
    fun isGroupMuted(groupId: String): Boolean {
        // A group that is not found counts as not muted.
        return _groups.value.find { it.id == groupId }?.isMuted ?: false
    }

    /**
     * Get group by ID
     */
    fun getGroupById(groupId: String): Group? {
        return _groups.value.find { it.id == groupId }
    }

    /**
     * Get group messages as StateFlow
     */
    fun getGroupMessagesFlow(groupId: String): StateFlow<List<GroupMessage>> {
        // Returns a snapshot of the group's current messages
        return MutableStateFlow(_groupMessages.asStateFlow().value[groupId] ?: emptyList())
    }

    companion object {
        /**
         * Expects an array of objects that each have a publicKey. Entries without a key are
         * dropped, and any parse error gives an empty list rather than a partial one.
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

        private fun parseAdminKeys(membersJson: String?): List<String> {
            if (membersJson.isNullOrEmpty()) return emptyList()
            return try {
                val arr = org.json.JSONArray(membersJson)
                (0 until arr.length()).mapNotNull { i ->
                    val obj = arr.getJSONObject(i)
                    // Only entries flagged isAdmin with a non-empty publicKey count. A missing
                    // flag means the entry is not an admin.
                    if (obj.optBoolean("isAdmin", false)) obj.optString("publicKey", "").takeIf { it.isNotEmpty() } else null
                }
            } catch (e: Exception) { emptyList() }
        }
    }
}
