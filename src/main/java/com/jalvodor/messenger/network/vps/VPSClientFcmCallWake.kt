package com.jalvodor.messenger.network.vps

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Send an FCM call wake request to the VPS for the recipient.
 *
 * Returns true if VPS confirms delivery or recipient not registered (404).
 */
internal suspend fun VPSClient.sendFcmCallWake(
    json: JSONObject,
    url: String,
    recipientPublicKey: String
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

        val response = httpClient.newCall(request).execute()
        // A 404 means the recipient has no push registration, so there is nothing to wake.
        // Returning true stops callers from retrying.
        val ok = response.isSuccessful || response.code == 404
        Log.d("VPSClient", "FCM call wake → ${recipientPublicKey.take(8)}: status=${response.code}")
        response.close()
        ok
    } catch (e: Exception) {
        // Any exception, such as a malformed url or a network failure, becomes false instead of
        // propagating.
        Log.w("VPSClient", "FCM call wake failed (non-fatal): ${e.message}")
        false
    }
}
