package com.jalvodor.messenger.network.vps

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Post a VoIP push request to the VPS.
 *
 * Returns true on success or when the recipient is not registered
 * for push notifications (404), false on other statuses or network error.
 */
suspend fun VPSClient.sendVoIPPushResult(json: JSONObject, url: String): Boolean {
    return try {
        val body = json.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-OSHI-Platform", "android")
            .build()
        // execute() blocks the calling thread until the response arrives. Nothing in this function
        // switches dispatcher.
        httpClient.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                Log.d("VPSClient", "✅ VoIP push sent successfully")
                true
            } else if (response.code == 404) {
                Log.w("VPSClient", "⚠️ VoIP push: recipient not registered for push notifications")
                true // Not treated as an error
            } else {
                Log.w("VPSClient", "⚠️ VoIP push: server error ${response.code}")
                false
            }
        }
    } catch (e: Exception) {
        // Exceptions are logged and turned into false, so the caller never sees them.
        Log.w("VPSClient", "⚠️ VoIP push failed (non-fatal): ${e.message}")
        false
    }
}
