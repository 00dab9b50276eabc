package com.jalvodor.messenger.service

import android.util.Base64
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.GroupMessage
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.VPSClient
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.inject.Inject
import javax.inject.Singleton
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
    }

    /**
     * Encrypt & deliver group message using deterministic group key.
     *
     * Wraps the group message JSON in a v2 group envelope encrypted with the group
     * envelope key, uploads it to IPFS, notifies each member's VPS queue, relays it
     * over the mesh to reachable members and sends push notifications.
     */
    private suspend fun sendMessageToMembers(group: Group, message: GroupMessage) {
        val myPublicKey = cryptoManager.publicKeyString
        val appleTimestamp = message.timestamp / 1000.0 - 978307200.0

        // Build the inline group message content: media JSON for media, plain text otherwise.
        val contentToEncrypt: ByteArray = message.mediaData?.let { mediaData ->
            message.mediaType?.let { mediaType ->
                if (mediaType == com.jalvodor.messenger.data.model.MediaType.LOCATION) {
                    message.content.toByteArray(Charsets.UTF_8)
                } else {
                    val mediaTypeStr = when (mediaType) {
                        com.jalvodor.messenger.data.model.MediaType.IMAGE -> "photo"
                        com.jalvodor.messenger.data.model.MediaType.VIDEO -> "video"
                        com.jalvodor.messenger.data.model.MediaType.AUDIO -> "audio"
                        com.jalvodor.messenger.data.model.MediaType.DOCUMENT -> "document"
                        else -> mediaType.name.lowercase()
                    }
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

        val hasMedia = message.mediaData != null || message.mediaType != null
        val mediaTypeStr = message.mediaType?.let {
            when (it) {
                com.jalvodor.messenger.data.model.MediaType.IMAGE -> "photo"
                com.jalvodor.messenger.data.model.MediaType.VIDEO -> "video"
                com.jalvodor.messenger.data.model.MediaType.AUDIO -> "audio"
                com.jalvodor.messenger.data.model.MediaType.DOCUMENT -> "document"
                com.jalvodor.messenger.data.model.MediaType.LOCATION -> null
            }
        }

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
            put("senderName", "")
        }
        val groupMessageBase64 = Base64.encodeToString(
            groupMessageJson.toString().toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )

        val memberKeys = group.memberPublicKeys.filter { it != myPublicKey }

        // Wrap as a v2 group envelope and upload to IPFS.
        val envelopePayload = JSONObject().apply {
            put("type", "group_message")
            put("id", message.id)
            put("groupId", group.id)
            put("senderKey", myPublicKey)
            put("recipientKeys", JSONArray(memberKeys))
            put("timestamp", appleTimestamp)
            put("content", groupMessageBase64)
            put("hasMedia", hasMedia)
            put("mediaType", mediaTypeStr ?: JSONObject.NULL)
            put("chainIndex", 0)
        }

        val groupKey = deriveGroupKey(group.id)
        val envelopeKey = deriveGroupEnvelopeKey(groupKey)
        val plaintext = envelopePayload.toString().toByteArray(Charsets.UTF_8)

        // AES-GCM encrypt with the envelope key.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secretKey = SecretKeySpec(envelopeKey, "AES")
        val gcmSpec = GCMParameterSpec(128, nonce)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, gcmSpec)
        val ciphertextWithTag = cipher.doFinal(plaintext)

        val envelopeJson = JSONObject().apply {
            put("v", 2)
            put("envelope", Base64.encodeToString(ciphertextWithTag, Base64.NO_WRAP))
            put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
            put("hint", group.id.take(4))  // group id prefix
        }

        try {
            val cid = vpsClient.uploadToIPFS(envelopeJson.toString())
            if (cid == null) {
                android.util.Log.e(TAG, "❌ Failed to upload group envelope to IPFS")
                return
            }
            android.util.Log.d(TAG, "📦 Group envelope uploaded to IPFS: $cid")

            for (recipientKey in memberKeys) {
                try {
                    vpsClient.notifyVPSQueue(recipientKey, cid)
                } catch (err: Exception) {
                    android.util.Log.e(TAG, "Failed to queue for $recipientKey: ${err.message}")
                }
            }
            android.util.Log.d(TAG, "✅ Group message sent to ${memberKeys.size} members via IPFS/VPS")

            // Mesh fast path: send the envelope JSON directly to members reachable over the mesh.
            val envelopeJsonStr = envelopeJson.toString()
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

}
