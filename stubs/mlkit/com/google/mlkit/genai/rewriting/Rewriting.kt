package com.google.mlkit.genai.rewriting

import android.content.Context
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.common.EnglishTextRules
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.common.GenAiException
import com.google.mlkit.genai.common.OnDeviceFeature

/*
 * STAND-IN for ML Kit GenAI Rewriting (com.google.mlkit:genai-rewriting), which the Maven
 * registry does not serve; the device's on-device AI service is replaced by English word tables,
 * one per output type. Only the members the app calls are here.
 */

class RewriterOptions private constructor(val outputType: Int, val language: Int) {
    class Builder internal constructor() {
        private var outputType = ELABORATE
        private var language = 0
        fun setOutputType(outputType: Int) = apply { this.outputType = outputType }
        fun setLanguage(language: Int) = apply { this.language = language }
        fun build() = RewriterOptions(outputType, language)
    }

    companion object {
        /** Output types of [setOutputType][Builder.setOutputType], as ML Kit numbers them. */
        const val ELABORATE = 1
        const val EMOJIFY = 2
        const val SHORTEN = 3
        const val FRIENDLY = 4
        const val PROFESSIONAL = 5
        const val REPHRASE = 6
        const val LANGUAGE_ENGLISH = 0

        @JvmStatic
        fun builder(context: Context): Builder = Builder()
    }
}

class RewritingRequest private constructor(val text: String) {
    class Builder internal constructor(private val text: String) {
        fun build() = RewritingRequest(text)
    }

    companion object {
        @JvmStatic
        fun builder(text: String): Builder = Builder(text)
    }
}

class RewritingSuggestion(val text: String)

class RewritingResult(val results: List<RewritingSuggestion>)

class Rewriter internal constructor(private val options: RewriterOptions) : AutoCloseable {
    @Volatile
    private var closed = false

    private val supported
        get() = options.language == RewriterOptions.LANGUAGE_ENGLISH &&
            options.outputType in RewriterOptions.ELABORATE..RewriterOptions.REPHRASE

    /** AVAILABLE for English and a known output type; UNAVAILABLE otherwise. */
    fun checkFeatureStatus(): ListenableFuture<Int> = OnDeviceFeature.submit {
        // As with the proofreader, the stub never reports DOWNLOADABLE or DOWNLOADING, which the
        // real client reports while its model is not yet on the device.
        if (supported) FeatureStatus.AVAILABLE else FeatureStatus.UNAVAILABLE
    }

    fun runInference(request: RewritingRequest): ListenableFuture<RewritingResult> = OnDeviceFeature.submit {
        if (closed) throw GenAiException("Rewriter is closed", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        if (!supported) throw GenAiException("Output type or language not available", null, GenAiException.ErrorCode.NOT_AVAILABLE)
        if (request.text.isBlank()) throw GenAiException("Empty input", null, GenAiException.ErrorCode.INVALID_INPUT)
        val r = EnglishTextRules
        val text = request.text
        val rewritten = when (options.outputType) {
            RewriterOptions.ELABORATE -> r.tidy(r.replaceWords(text, r.EXPANSIONS))
            RewriterOptions.EMOJIFY -> r.emojify(r.tidy(text))
            RewriterOptions.SHORTEN -> r.tidy(r.replaceWords(r.replaceWords(text, r.FILLERS), r.CONTRACTIONS))
            RewriterOptions.FRIENDLY -> r.tidy(r.replaceWords(r.replaceWords(text, r.FRIENDLY), r.CONTRACTIONS)).let {
                if (it.endsWith(".")) it.dropLast(1) + "!" else it
            }
            RewriterOptions.PROFESSIONAL -> r.tidy(r.replaceWords(r.replaceWords(text, r.EXPANSIONS), r.PROFESSIONAL))
            else -> r.tidy(r.replaceWords(text, r.SYNONYMS))
        }
        // The result always holds exactly one suggestion, built from word tables, whereas the real
        // client's suggestions come from the on-device model and can be several.
        RewritingResult(listOf(RewritingSuggestion(rewritten)))
    }

    override fun close() {
        closed = true
    }
}

object Rewriting {
    @JvmStatic
    fun getClient(options: RewriterOptions): Rewriter = Rewriter(options)
}
