/*
 * Runs the given request synchronously on the IO dispatcher and returns the open response.
 */
package com.jalvodor.messenger.network.vps

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun VPSClient.FetchFromIPFSResponse2(request: Request) = withContext(Dispatchers.IO) {
    httpClient.newCall(request).execute()
}
