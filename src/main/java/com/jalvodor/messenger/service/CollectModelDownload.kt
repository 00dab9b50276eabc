/*
 * Feeds each download status from the flow into a ModelDownloadCollector bound to the manager.
 */
package com.jalvodor.messenger.service

import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.Flow

internal suspend fun collectModelDownload(flow: Flow<DownloadStatus>, manager: NLPManager) {
    flow.collect(ModelDownloadCollector(manager))
}
