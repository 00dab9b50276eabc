/*
 * Logs each model download status and re-queries the manager's generative model; once that reports
 * availability, it sets both manager availability flags and warms the model up.
 */
package com.jalvodor.messenger.service

import android.util.Log
import com.google.mlkit.genai.common.DownloadStatus
import kotlinx.coroutines.flow.FlowCollector

internal class ModelDownloadCollector(
        private val manager: NLPManager
    ) : FlowCollector<DownloadStatus> {
        override suspend fun emit(status: DownloadStatus) {
            Log.d("NLPManager", "Gemini Nano download status: $status")
            try {
                // The emitted status is only logged; availability is decided by querying the model
                // again on every emission.
                val s = manager.generativeModel!!.checkStatus()
                // 3: the on-device model is available
                if (s == 3) {
                    // Flags are set before warmup, so a failing warmup still leaves the model
                    // marked available.
                    manager._isOnDeviceModelAvailable.value = true
                    manager.isPromptAvailable = true
                    Log.d("NLPManager", "Gemini Nano download completed!")
                    manager.generativeModel!!.warmup()
                }
            } catch (e: Exception) { }
        }
    }
