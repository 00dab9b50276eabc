/*
 * Sends the given registration request on the IO dispatcher and returns its response.
 */
package com.jalvodor.messenger.service

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/** Executes OkHttpClient().newCall(request).execute() and returns the response. */
suspend fun BotManager.registerBotResponse(request: Request): Response = withContext(Dispatchers.IO) {
    // The response body stays open until the caller closes it.
    OkHttpClient().newCall(request).execute()
}
