/*
 * Runs a prepared webhook request on the IO dispatcher, suspending the caller until it finishes.
 */
package com.jalvodor.messenger.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Fires a single webhook request (suspending). */
suspend fun BotManager.fireWebhookResponse(request: Request): Response = withContext(Dispatchers.IO) {
    // Blocks until the reply arrives, and non-2xx statuses still return normally.
    OkHttpClient().newCall(request).execute()
}
