package com.google.mlkit.genai.common

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * STAND-IN plumbing for the GenAI stand-in clients: runs a client's work on the on-device AI
 * service's worker thread and hands the result back as a ListenableFuture, as the real clients do.
 */
internal object OnDeviceFeature {
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "genai-standin").apply { isDaemon = true }
    }

    fun <T> submit(work: () -> T): ListenableFuture<T> =
        CallbackToFutureAdapter.getFuture { completer ->
            worker.execute {
                try {
                    completer.set(work())
                } catch (e: Exception) {
                    completer.setException(e)
                }
            }
            "genai-standin"
        }
}
