/*
 * Polls a url with a GET carrying the X-OSHI-Platform header and turns the JSON array it returns
 * into raw audio packets. Each object's "audio" field is Base64-decoded, and payloads of 9 bytes
 * or fewer are dropped. A failed status, null body, empty body or "[]" gives an empty list.
 */
package com.jalvodor.messenger.network.vps

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * Poll the given url for buffered call audio packets.
 */
suspend fun VPSClient.ReceiveCallAudioPackets(url: String) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .get()
        .addHeader("X-OSHI-Platform", "android")
        .build()

    // execute() blocks the IO thread, and network errors surface as IOException to the caller.
    val response = httpClient.newCall(request).execute()
    val httpCode = response.code
    if (response.isSuccessful) {
        val body = response.body?.string()
        if (body == null) return@withContext emptyList()
        // DIAG: Log poll result (first 3 + every 100th)
        if (diagAudioPollCount <= 3 || diagAudioPollCount % 100 == 0L) {
            Log.w("VPSClient", "DIAG: receiveCallAudioPackets #$diagAudioPollCount — HTTP $httpCode, bodyLen=${body.length}")
        }
        if (body.isEmpty() || body == "[]") return@withContext emptyList<ByteArray>()

        // Parse JSON array of base64-encoded audio data
        val packets = mutableListOf<ByteArray>()
        // A malformed body, or an element that is not an object, throws JSONException.
        val jsonArray = JSONArray(body)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val base64Audio = obj.optString("audio", "")
            if (base64Audio.isNotEmpty()) {
                val audioData = Base64.decode(base64Audio, Base64.NO_WRAP)
                // The decoded payload must be at least 10 bytes, so a 9-byte decode is skipped.
                if (audioData.size > 9) {
                    packets.add(audioData)
                }
            }
        }
        if (packets.isNotEmpty()) {
            Log.d("VPSClient", "🔊 Received ${packets.size} audio packets from VPS")
        }
        packets
    } else {
        Log.w("VPSClient", "🔊 Audio poll failed: HTTP ${response.code}")
        // Only this failure path closes the response here.
        response.close()
        emptyList()
    }
}
