/*
 * Runs prompt inference against a cached prompt prefix. generateContentInternal records the
 * PrefixParams for a request in a concurrent map only while runInference runs, and
 * runInferenceWithPrefix reads them back to build the AiCore request with a checked prefix part
 * and file descriptor. createEngine builds the inference engine for the feature, mapResult
 * converts the raw AiCore result, and checkFeatureStatus turns a failed status check into 0.
 */
package com.google.android.gms.internal.mlkit_genai_prompt

import android.os.ParcelFileDescriptor
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.StreamingCallback
import com.google.mlkit.genai.prompt.GenerateContentRequest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

class CachedPromptModel(
    featureId: Int,
    service: ExecutorService?,
    eventLogger: EventLogger
) : AbstractGenAiFeature(service, featureId, -1, eventLogger), AutoCloseable {

    init {
        CoroutineScope(workerExecutor.asCoroutineDispatcher())
    }

    private val activePrefixes = ConcurrentHashMap<GenerateContentRequest, PrefixParams>()

    /**
     * A GenAiException from the base check is swallowed and reported as status 0, so callers see a
     * plain status code rather than an exception.
     */
    override suspend fun checkFeatureStatus(): Int {
        return try {
            super.checkFeatureStatus()
        } catch (e: GenAiException) {
            0
        }
    }

    private suspend fun generateContentInternal(
        request: GenerateContentRequest,
        params: PrefixParams,
        streamingCallback: StreamingCallback?
    ): Any? {
        // The entry must exist before runInference starts, and it is removed in the finally block,
        // so it is gone after both success and failure.
        activePrefixes[request] = params
        try {
            return runInference(request, streamingCallback)
        } finally {
            activePrefixes.remove(request)
        }
    }

    override fun createEngine(aiCoreClient: AiCoreClient, aiFeature: AiCoreFeature): AiCoreInferenceOutput {
        val builder = AiCoreInferenceFactory.createBuilder(aiCoreClient)
        builder.setFeature(aiFeature)
        return AiCoreInferenceEngine.create(builder.build())
    }

    @Throws(GenAiException::class)
    override fun runInferenceWithPrefix(request: Any, streamingCallback: StreamingCallback?): Any {
        val request2 = request as GenerateContentRequest
        // The lookup only succeeds while generateContentInternal for an equal request is still in
        // progress; otherwise this throws with code -103.
        val params = activePrefixes[request2]
            ?: throw GenAiException("Prefix parameters not found for request", null, -103)
        return GenAiResultMapper.buildRequest(request2, streamingCallback, buildPrefixRequest(params))
    }

    override fun mapResult(aicoreResult: Any): Any {
        return GenAiResultMapper.fromAiCoreResult(aicoreResult as AiCoreResult)
    }

    @Throws(GenAiException::class)
    private fun buildPrefixRequest(params: PrefixParams): PromptPrefixContent {
        val prefix = params.prefixText()
        if (prefix.isEmpty()) {
            throw GenAiException("Prompt prefix is empty", null, 0)
        }
        // The limit is on String.length, counted in UTF-16 chars, not tokens: a 32000-char prefix
        // passes and one of 32001 chars fails with code 12.
        if (prefix.length > 32000) {
            throw GenAiException("Prompt prefix length exceeds the limit. Please check the countTokens API.", null, 12)
        }
        val fd: ParcelFileDescriptor? = params.fileDescriptor()
        if (params.fileDescriptor() == null) {
            throw GenAiException("File descriptor to read is null", null, -103)
        }
        // The request carries exactly one text part, holding the whole prefix, alongside the
        // descriptor to read.
        val part = PromptTextPart.create(0, prefix)
        val builder = PromptPrefixContent.builder()
        builder.setParts(listOf(part))
        builder.setFileDescriptor(fd)
        return builder.build()
    }
}
