/*
 * Holds one ratchet session's root and chain keys, message counters, ratchet key pair, peer key
 * and skipped-message keys, and converts them to and from JSON so the state survives between
 * messages. toJSON writes each byte array as Base64 without line wrapping, and fromJSON reads the
 * same key names back. A field renamed in one method must therefore be renamed in the other.
 */
package com.jalvodor.messenger.network.encryption

import android.util.Base64

import org.json.JSONObject

/**
 * Maintains the complete state of a Double Ratchet session.
 * This state must be persisted between message exchanges.
 */
class RatchetSession(
    var rootKey: ByteArray,
    var sendingChainKey: ByteArray,
    var receivingChainKey: ByteArray,
    var sendingMessageNumber: Int = 0,
    var receivingMessageNumber: Int = 0,
    var previousSendingChainLength: Int = 0,
    var ourRatchetPrivateKey: ByteArray,
    var ourRatchetPublicKey: ByteArray,
    var theirRatchetPublicKey: ByteArray?,
    val sessionId: String,
    val isInitiator: Boolean,
    val sessionVersion: Int = 2,
    val skippedMessageKeys: MutableMap<String, ByteArray> = mutableMapOf()
) {
    /**
     * Serializes the session state to JSON for persistent storage.
     */
    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("rootKey", Base64.encodeToString(rootKey, Base64.NO_WRAP))
        json.put("sendingChainKey", Base64.encodeToString(sendingChainKey, Base64.NO_WRAP))
        json.put("receivingChainKey", Base64.encodeToString(receivingChainKey, Base64.NO_WRAP))
        json.put("sendingMessageNumber", sendingMessageNumber)
        json.put("receivingMessageNumber", receivingMessageNumber)
        json.put("previousSendingChainLength", previousSendingChainLength)
        json.put("ourRatchetPrivateKey", Base64.encodeToString(ourRatchetPrivateKey, Base64.NO_WRAP))
        json.put("ourRatchetPublicKey", Base64.encodeToString(ourRatchetPublicKey, Base64.NO_WRAP))
        // When there is no peer key yet, the entry is left out entirely, and fromJSON turns the
        // absent key back into null.
        theirRatchetPublicKey?.let {
            json.put("theirRatchetPublicKey", Base64.encodeToString(it, Base64.NO_WRAP))
        }
        json.put("sessionId", sessionId)
        json.put("isInitiator", isInitiator)
        json.put("sessionVersion", sessionVersion)

        // Skipped keys are stored as a nested object whose names are the map's string keys and
        // whose values are Base64 key bytes.
        val skippedJson = JSONObject()
        skippedMessageKeys.forEach { (key, value) ->
            skippedJson.put(key, Base64.encodeToString(value, Base64.NO_WRAP))
        }
        json.put("skippedMessageKeys", skippedJson)

        return json
    }

    companion object {
        /**
         * Deserializes session state from JSON.
         */
        fun fromJSON(json: JSONObject): RatchetSession {
            // A missing skippedMessageKeys object leaves this map empty rather than failing.
            val skippedKeys = mutableMapOf<String, ByteArray>()
            val skippedJson = json.optJSONObject("skippedMessageKeys")
            skippedJson?.keys()?.forEach { key ->
                skippedKeys[key] = Base64.decode(skippedJson.getString(key), Base64.NO_WRAP)
            }

            // rootKey, the chain keys, both message numbers, our key pair, sessionId and
            // isInitiator must all be present, or the get* calls throw JSONException.
            // previousSendingChainLength defaults to 0 and sessionVersion to 2.
            // theirRatchetPublicKey becomes null when it is absent or an empty string.
            return RatchetSession(
                rootKey = Base64.decode(json.getString("rootKey"), Base64.NO_WRAP),
                sendingChainKey = Base64.decode(json.getString("sendingChainKey"), Base64.NO_WRAP),
                receivingChainKey = Base64.decode(json.getString("receivingChainKey"), Base64.NO_WRAP),
                sendingMessageNumber = json.getInt("sendingMessageNumber"),
                receivingMessageNumber = json.getInt("receivingMessageNumber"),
                previousSendingChainLength = json.optInt("previousSendingChainLength", 0),
                ourRatchetPrivateKey = Base64.decode(json.getString("ourRatchetPrivateKey"), Base64.NO_WRAP),
                ourRatchetPublicKey = Base64.decode(json.getString("ourRatchetPublicKey"), Base64.NO_WRAP),
                theirRatchetPublicKey = json.optString("theirRatchetPublicKey", null)?.takeIf { it.isNotEmpty() }
                    ?.let { Base64.decode(it, Base64.NO_WRAP) },
                sessionId = json.getString("sessionId"),
                isInitiator = json.getBoolean("isInitiator"),
                sessionVersion = json.optInt("sessionVersion", 2),
                skippedMessageKeys = skippedKeys
            )
        }
    }
}
