/*
 * Posts a JSON payload to the given URL with a platform header and turns the HTTP outcome into a
 * Boolean, so callers never see an exception. The OkHttp call uses execute(), which blocks the
 * calling thread until the server replies or the request fails.
 */
package com.jalvodor.messenger.network.vps

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ============ Push Notification ============

/**
 * Send push notification via OSHI VPS.
 *
 * Returns true if the VPS accepted the push (2xx),
 * false on rate limit (429), any other status, or network error.
 */
internal suspend fun VPSClient.sendPushNotification(
    json: JSONObject,
    url: String,
    recipientPublicKey: String,
    type: String
): Boolean {
    return try {
        val body = json.toString()
            .toRequestBody("application/json".toMediaType())

        val request = Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("X-OSHI-Platform", "android")
            .build()

        // use closes the response body on every branch before the Boolean is returned.
        httpClient.newCall(request).execute().use { response ->
            when {
                response.isSuccessful -> {
                    // Only the first eight characters of the recipient key are logged.
                    Log.d("VPSClient", "📲 Push sent to ${recipientPublicKey.take(8)}... type=$type")
                    true
                }
                // Rate limiting gets its own log line but still returns false, so callers cannot
                // tell it apart from other failures.
                response.code == 429 -> {
                    Log.w("VPSClient", "📲 Push rate limited for ${recipientPublicKey.take(8)}...")
                    false
                }
                else -> {
                    Log.w("VPSClient", "📲 Push failed: ${response.code} for ${recipientPublicKey.take(8)}...")
                    false
                }
            }
        }
    } catch (e: Exception) {
        // This also catches the IllegalArgumentException that Request.Builder.url throws for a
        // malformed URL.
        Log.w("VPSClient", "📲 Push error (non-fatal): ${e.message}")
        false
    }
}
