package com.jalvodor.messenger.service

import android.util.Base64
import com.jalvodor.messenger.data.model.Group
import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.VPSClient
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject

@Singleton
class GroupManager @Inject constructor(
    private val cryptoManager: CryptoManager,
    private val vpsClient: VPSClient
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    data class DiscoveredGroup(
        val groupId: String,
        val groupName: String,
        val adminPublicKey: String,
        val memberCount: Int,
        val avatar: String?,
        val timestamp: Long
    )

    private suspend fun sendGroupUpdateToMembers(group: Group, update: JSONObject) {
        val myPublicKey = cryptoManager.getPublicKeyString()
        val recipients = group.memberPublicKeys.filter { it != myPublicKey }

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
                vpsClient.sendMessage(recipientKey, prefixedPayload)
            } catch (e: Exception) {
                android.util.Log.e("GroupManager", "Failed to send group update to ${recipientKey.take(8)}: ${e.message}")
            }
        }
    }

    fun cleanup() {
        scope.cancel()
    }

    companion object {
        /**
         * Map iOS media type string to Android MediaType
         */
        fun mapIOSMediaType(iosValue: String): MediaType? {
            return when (iosValue.lowercase()) {
                "image", "photo" -> MediaType.IMAGE
                "video" -> MediaType.VIDEO
                "audio" -> MediaType.AUDIO
                "document" -> MediaType.DOCUMENT
                "location" -> MediaType.LOCATION
                else -> null
            }
        }
    }
}
