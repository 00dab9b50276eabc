/*
 * Polls a url for buffered call video with the same request, parsing and size filter as the audio
 * poll, but it reads each object's "video" field. Each accepted packet adds one to
 * diagVideoPollPackets, and the request url appears in the diagnostic logs. A failed status, null
 * body, empty body or "[]" gives an empty list.
 */
package com.jalvodor.messenger.network.vps

import android.util.Base64
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray

/**
 * Poll the given url for buffered call video packets.
 * Same polling pattern as ReceiveCallAudioPackets.
 */
suspend fun VPSClient.ReceiveCallVideoPackets(url: String) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(url)
        .get()
        .addHeader("X-OSHI-Platform", "android")
        .build()

    val response = httpClient.newCall(request).execute()
    val httpCode = response.code
    if (response.isSuccessful) {
        val body = response.body?.string()
        if (body == null) return@withContext emptyList()

        // DIAG: Log poll result (first 3 + every 100th)
        if (diagVideoPollCount <= 3 || diagVideoPollCount % 100 == 0L) {
            Log.w("VPSClient", "DIAG: receiveCallVideoPackets #$diagVideoPollCount — HTTP $httpCode, bodyLen=${body.length}, url=$url")
        }

        if (body.isEmpty() || body == "[]") return@withContext emptyList<ByteArray>()

        // Parse JSON array of base64-encoded video data
        val packets = mutableListOf<ByteArray>()
        // The whole call fails on a body that is not a JSON array of objects, because
        // JSONException propagates.
        val jsonArray = JSONArray(body)
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.getJSONObject(i)
            val base64Video = obj.optString("video", "")
            if (base64Video.isNotEmpty()) {
                val videoData = Base64.decode(base64Video, Base64.NO_WRAP)
                // The 10-byte minimum matches the audio path.
                if (videoData.size > 9) {
                    packets.add(videoData)
                    // This total grows across polls and is never reset in this function.
                    diagVideoPollPackets++
                }
            }
        }
        if (packets.isNotEmpty()) {
            // This log reports the running total alongside the count from this poll.
            Log.w("VPSClient", "DIAG: receiveCallVideoPackets GOT ${packets.size} packets (total=$diagVideoPollPackets)")
            Log.d("VPSClient", "📹 Received ${packets.size} video packets from VPS")
        }
        packets
    } else {
        // Failure logging has a wider start window of five polls, then every hundredth poll.
        if (diagVideoPollCount <= 5 || diagVideoPollCount % 100 == 0L) {
            Log.w("VPSClient", "DIAG: receiveCallVideoPackets #$diagVideoPollCount — HTTP $httpCode FAIL, url=$url")
        }
        response.close()
        emptyList()
    }
}
