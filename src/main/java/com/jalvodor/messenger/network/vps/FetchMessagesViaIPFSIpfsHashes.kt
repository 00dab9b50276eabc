package com.jalvodor.messenger.network.vps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// --- IPFS Fetch (decentralized content retrieval) ---

/**
 * Fetch the list of pending IPFS hashes from the given url.
 * Accepts either a plain JSON array or an object with a "hashes" array.
 */
suspend fun VPSClient.FetchMessagesViaIPFSIpfsHashes(pendingUrl: String) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url(pendingUrl)
        .get()
        .build()
    val response = httpClient.newCall(request).execute()
    if (response.isSuccessful) {
        // A missing body is treated as an empty array, giving an empty list.
        val body = response.body?.string() ?: "[]"
        try {
            // A bare array is tried first; if that parse fails, the body is retried as an object
            // with a "hashes" field.
            val arr = JSONArray(body)
            (0 until arr.length()).map { arr.getString(it) }
        } catch (_: Exception) {
            try {
                val obj = JSONObject(body)
                // An object without "hashes" yields an empty list rather than an error.
                val hashes = obj.optJSONArray("hashes") ?: JSONArray()
                (0 until hashes.length()).map { hashes.getString(it) }
            } catch (_: Exception) {
                // Bodies that are neither shape give an empty list instead of throwing; entries
                // that are objects come back as their JSON text.
                emptyList()
            }
        }
    } else {
        response.close()
        emptyList()
    }
}
