package com.google.mlkit.genai.proofreading

import android.content.Context
import android.os.SystemClock
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.common.EnglishTextRules
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.OnDeviceFeature
import java.util.concurrent.atomic.AtomicLong

/*
 * STAND-IN for ML Kit GenAI Proofreading (com.google.mlkit:genai-proofreading), which the Maven
 * registry does not serve; the device's on-device AI service is replaced by English rules
 * (misspelling table, repeated words, a/an, spacing, sentence capitals, closing mark). Only the
 * members the app and the first commit's proofreading internals call are here.
 */

class ProofreaderOptions private constructor(val inputType: Int, val language: Int) {
    class Builder internal constructor() {
        private var inputType = 0
        private var language = 0
        fun setInputType(inputType: Int) = apply { this.inputType = inputType }
        fun setLanguage(language: Int) = apply { this.language = language }
        fun build() = ProofreaderOptions(inputType, language)
    }

    companion object {
        /** Language codes of [setLanguage][Builder.setLanguage]. */
        const val LANGUAGE_ENGLISH = 0

        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}

class ProofreadingRequest private constructor(val text: String) {
    class Builder internal constructor(private val text: String) {
        fun build() = ProofreadingRequest(text)
    }

    companion object {
        @JvmStatic
        fun builder(text: String): Builder = Builder(text)
    }
}

class ProofreadingSuggestion(val text: String)

/**
 * A caller's [textListener] for streamed text, with the time its request started and the latency
 * to the first streamed piece, which the streaming listener records.
 */
class StreamingCallback(@JvmField val textListener: com.google.mlkit.genai.common.StreamingCallback) {
    @JvmField val startRealtime: Long = SystemClock.elapsedRealtime()
    @JvmField val firstTokenLatency = AtomicLong()
}

class ProofreadingResult(val results: List<ProofreadingSuggestion>)

class Proofreader internal constructor(private val options: ProofreaderOptions) : AutoCloseable {
    @Volatile
    private var closed = false

    /** AVAILABLE for English, which the stand-in's rules cover; UNAVAILABLE for other languages. */
    fun checkFeatureStatus(): ListenableFuture<Int> = OnDeviceFeature.submit {
        // The stub never reports DOWNLOADABLE or DOWNLOADING, which the real client reports before
        // its model is on the device; only the language decides the answer here.
        if (options.language == ProofreaderOptions.LANGUAGE_ENGLISH) FeatureStatus.AVAILABLE else FeatureStatus.UNAVAILABLE
    }

    fun runInference(request: ProofreadingRequest): ListenableFuture<ProofreadingResult> = OnDeviceFeature.submit {
        if (closed) throw GenAiException("Proofreader is closed", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        if (options.language != ProofreaderOptions.LANGUAGE_ENGLISH) {
            throw GenAiException("Language not available", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        }
        if (request.text.isBlank()) throw GenAiException("Empty input", null, GenAiException.ErrorCode.INVALID_INPUT)
        val corrected = EnglishTextRules.tidy(EnglishTextRules.replaceWords(request.text, EnglishTextRules.MISSPELLINGS))
        // The result always holds exactly one suggestion, built from the misspelling table and
        // tidy alone, and inputType is ignored, whereas the real client asks the on-device model,
        // which can return several suggestions.
        ProofreadingResult(listOf(ProofreadingSuggestion(corrected)))
    }

    override fun close() {
        closed = true
    }
}

object Proofreading {
    @JvmStatic
    fun getClient(options: ProofreaderOptions): Proofreader = Proofreader(options)
}
