package com.jalvodor.messenger.network.vps

import org.json.JSONObject

suspend fun VPSClient.ConnectCallWebSocketOnOpen() {
    // Only send JSON registration if we haven't received the binary ack within 2s.
    kotlinx.coroutines.delay(2000)
    // Both checks run after the delay, so a binary ack or a disconnect during the wait suppresses
    // the JSON registration.
    if (!serverSupportsBinary && isCallWebSocketConnected()) {
        android.util.Log.d("VPSClient", "🔌 No binary ack, falling back to JSON registration")
        val registerMsg = JSONObject().apply {
            put("type", "register")
            put("publicKey", publicKeyToBase64url(myPublicKey))
            put("callId", currentCallId)
        }
        callWebSocket?.send(registerMsg.toString())
    }
}
