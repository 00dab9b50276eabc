/*
 * Unlike the real Prompt API, no model is ever fetched here: a device has a model only if the file
 * is already in place, and the client reports only AVAILABLE or UNAVAILABLE, never DOWNLOADABLE or
 * DOWNLOADING.
 */
package com.google.mlkit.genai.prompt

import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.genai.common.DownloadStatus
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import ondevice.llm.LlmEngine

/*
 * STAND-IN for the ML Kit GenAI Prompt API (com.google.mlkit:genai-prompt), which the Maven
 * registry does not serve. The device's system model is replaced by the stand-in engine of
 * stubs/llm reading the model file at <no-backup files>/aicore/prompt-model.bin; a device without
 * that file has no system model, which the client reports as UNAVAILABLE. Only the members the
 * app and the first commit's Prompt Java API tasks (com/google/mlkit/genai/prompt/java) call are
 * here.
 */

class Candidate(val text: String)

class GenerateContentResponse(val candidates: List<Candidate>)

/** A prompt for [GenerativeModel.generateContent]. */
class GenerateContentRequest(val text: String)

interface GenerativeModel : AutoCloseable {
    suspend fun checkStatus(): Int
    fun download(): Flow<DownloadStatus>
    suspend fun warmup()
    suspend fun generateContent(prompt: String): GenerateContentResponse
    suspend fun generateContent(request: GenerateContentRequest): GenerateContentResponse
    /** Like [generateContent], handing each piece of the answer to [callback] as it is made. */
    suspend fun generateContent(prompt: String, callback: StreamingCallback): GenerateContentResponse
    suspend fun generateContent(request: GenerateContentRequest, callback: StreamingCallback): GenerateContentResponse
    /** The name of the model the client runs. */
    suspend fun getBaseModelName(): String
}

object Generation {
    @JvmStatic
    fun getClient(): GenerativeModel =
        SystemModelClient(File(MlKitContext.getInstance().applicationContext.noBackupFilesDir, "aicore/prompt-model.bin"))
}

private class SystemModelClient(private val modelFile: File) : GenerativeModel {
    private var engine: LlmEngine? = null

    override suspend fun checkStatus(): Int =
        if (modelFile.isFile) FeatureStatus.AVAILABLE else FeatureStatus.UNAVAILABLE

    /** The system model comes with the device; there is nothing to fetch when it is missing. */
    override fun download(): Flow<DownloadStatus> = flow {
        if (modelFile.isFile) {
            emit(DownloadStatus.DownloadCompleted)
        } else {
            emit(DownloadStatus.DownloadFailed(GenAiException("No system model on this device", null, GenAiException.ErrorCode.NOT_AVAILABLE)))
        }
    }

    override suspend fun warmup() {
        engine()
    }

    override suspend fun generateContent(prompt: String): GenerateContentResponse = withContext(Dispatchers.Default) {
        val text = engine().generate(prompt, 256) { }
        GenerateContentResponse(listOf(Candidate(text)))
    }

    override suspend fun generateContent(request: GenerateContentRequest) = generateContent(request.text)

    override suspend fun generateContent(prompt: String, callback: StreamingCallback) = withContext(Dispatchers.Default) {
        val text = engine().generate(prompt, 256) { callback.onNewText(it) }
        GenerateContentResponse(listOf(Candidate(text)))
    }

    override suspend fun generateContent(request: GenerateContentRequest, callback: StreamingCallback) =
        generateContent(request.text, callback)

    /** The system model's name is its file's name without the extension. */
    override suspend fun getBaseModelName(): String {
        if (!modelFile.isFile) throw GenAiException("No system model on this device", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        return modelFile.nameWithoutExtension
    }

    @Synchronized
    private fun engine(): LlmEngine {
        engine?.let { return it }
        if (!modelFile.isFile) throw GenAiException("No system model on this device", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        return LlmEngine.load(modelFile).also { engine = it }
    }

    override fun close() {
        engine?.close()
        engine = null
    }
}
