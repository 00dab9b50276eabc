package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.proofreading.ProofreadingRequest
import com.google.mlkit.genai.rewriting.RewriterOptions
import com.google.mlkit.genai.rewriting.Rewriting
import com.google.mlkit.genai.rewriting.RewritingRequest
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ═══════════════════════════════════════════════
//  NATURAL LANGUAGE PROCESSING MANAGER
//  ML Kit: Language ID • Translation models
//  ML Kit GenAI: Prompt • Proofreading • Rewriting (Gemini Nano)
// ═══════════════════════════════════════════════

/**
 * NLP manager — spelling correction and message rewriting with on-device AI
 * (ML Kit Proofreading / Rewriting, Prompt API), falling back to local rule-based corrections.
 *
 * One shared instance holds the model handle and state flows, so every caller sees the same
 * availability and processing state.
 *
 * One instance holds the models for the whole app, so they are created and closed in one place.
 */
@Singleton
class NLPManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val localLLMManager: LocalLLMManager
) {
    companion object {
        private const val TAG = "NLPManager"
    }

    // ML Kit GenAI clients
    /** Prompt API model — null if unavailable */
    internal var generativeModel: GenerativeModel? = null

    // Capabilities
    /**
     * Only this class can change it. Outside code can read it to decide whether the Prompt-based
     * paths will be tried.
     */
    var isPromptAvailable = false
        internal set
    private var isProofreadingAvailable = false
    private var isRewritingAvailable = false

    // ─── Observable states ───
    private val _detectedLanguage = MutableStateFlow("en")
    /**
     * Starts as "en" until a language is set through setDetectedLanguage.
     */
    val detectedLanguage: StateFlow<String> = _detectedLanguage.asStateFlow()

    /** On-device spell check suggestions */
    data class SpellSuggestion(
        val original: String,
        val suggested: String,
        val startIndex: Int,
        val endIndex: Int
    )

    private val _spellSuggestions = MutableStateFlow<List<SpellSuggestion>>(emptyList())
    val spellSuggestions: StateFlow<List<SpellSuggestion>> = _spellSuggestions.asStateFlow()

    // Processing state
    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    // GenAI availability
    internal val _isOnDeviceModelAvailable = MutableStateFlow(false)
    val isOnDeviceModelAvailable: StateFlow<Boolean> = _isOnDeviceModelAvailable.asStateFlow()

    // Translation availability
    private val _isTranslationAvailable = MutableStateFlow(true)
    val isTranslationAvailable: StateFlow<Boolean> = _isTranslationAvailable.asStateFlow()

    // Downloaded translation models tracking
    private val _downloadedLanguages = MutableStateFlow<Set<String>>(emptySet())
    val downloadedLanguages: StateFlow<Set<String>> = _downloadedLanguages.asStateFlow()

    private val modelManager = RemoteModelManager.getInstance()
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the status checks or download
     * collection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Debug log file
    private val debugFile: File? by lazy {
        // If the external files directory cannot be used, the log file becomes null and debugLog
        // falls back to Logcat only.
        try {
            val dir = context.getExternalFilesDir(null)
            // writeText truncates, so each new manager instance starts a fresh log file.
            File(dir, "nlp_debug.txt").also { it.writeText("NLPManager debug log\n") }
        } catch (_: Exception) { null }
    }

    private fun debugLog(msg: String) {
        // Logged at error level so these messages show under an error-only Logcat filter.
        Log.e(TAG, msg)
        try {
            // A new formatter per call keeps this free of shared SimpleDateFormat state across
            // threads.
            debugFile?.appendText("${SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(Date())} $msg\n")
        } catch (_: Exception) {}
    }

    // ML Kit Language Identification
    private var languageIdentifier: LanguageIdentifier? = null

    // Contraction maps
    // Contractions expanded by the formal style
    private val contractionsToFormal = mapOf(
        "i'm" to "I am", "i've" to "I have", "i'll" to "I will", "i'd" to "I would",
        "you're" to "you are", "you've" to "you have", "you'll" to "you will", "you'd" to "you would",
        "he's" to "he is", "she's" to "she is", "it's" to "it is",
        "we're" to "we are", "we've" to "we have", "we'll" to "we will", "we'd" to "we would",
        "they're" to "they are", "they've" to "they have", "they'll" to "they will", "they'd" to "they would",
        "that's" to "that is", "there's" to "there is", "here's" to "here is",
        "what's" to "what is", "who's" to "who is", "where's" to "where is",
        "can't" to "cannot", "won't" to "will not", "don't" to "do not", "doesn't" to "does not",
        "didn't" to "did not", "wasn't" to "was not", "weren't" to "were not",
        "isn't" to "is not", "aren't" to "are not", "hasn't" to "has not", "haven't" to "have not",
        "hadn't" to "had not", "couldn't" to "could not", "wouldn't" to "would not", "shouldn't" to "should not",
        "let's" to "let us", "there's" to "there is"
    )

    // Formal phrases contracted by the casual style
    /**
     * Keys are case-sensitive and mostly multi-word, unlike the lowercase single-token keys of
     * contractionsToFormal.
     */
    private val formalToCasual = mapOf(
        "I am" to "I'm", "I have" to "I've", "I will" to "I'll", "I would" to "I'd",
        "you are" to "you're", "you have" to "you've", "you will" to "you'll",
        "cannot" to "can't", "will not" to "won't", "do not" to "don't", "does not" to "doesn't",
        "did not" to "didn't", "is not" to "isn't", "are not" to "aren't", "was not" to "wasn't",
        "would not" to "wouldn't",
        "could not" to "couldn't",
        "should not" to "shouldn't",
        "were not" to "weren't",
        "have not" to "haven't",
        "has not" to "hasn't",
        "had not" to "hadn't"
    )

    init {
        debugLog("🚀 NLPManager init starting...")
        try {
            // If the client cannot be created the identifier stays null, and init still goes on to
            // the GenAI and translation checks.
            languageIdentifier = LanguageIdentification.getClient(
                LanguageIdentificationOptions.Builder()
                    .setConfidenceThreshold(0.5f)
                    .build()
            )
            debugLog("✅ ML Kit Language Identifier initialized")
        } catch (e: Exception) {
            // If client creation throws, languageIdentifier stays null and every detection falls back
            // to "und" instead of failing construction of this singleton.
            debugLog("❌ ML Kit Language ID not available: ${e.message}")
        }

        checkOnDeviceModelAvailability()
        refreshDownloadedLanguages()
    }

    // ═══════════════════════════════════════════════
    // ML KIT GENAI: Model Status Check & Download
    // ═══════════════════════════════════════════════

    private fun checkOnDeviceModelAvailability() {
        // Translation is reported available unconditionally; it does not depend on the GenAI
        // checks below.
        _isTranslationAvailable.value = true

        // Check GenAI models
        try {
            generativeModel = Generation.getClient()
            // The three checks run in order on one IO coroutine, so the summary below sees all
            // three flags; each has its own try so one failure does not skip the others.
            scope.launch {
                // --- Prompt API ---
                try {
                    // Assigned just before this coroutine was launched and never cleared in this
                    // class, so the non-null assertion holds here.
                    val model = generativeModel!!
                    val status = model.checkStatus()
                    when (status) {
                        FeatureStatus.AVAILABLE -> {
                            isPromptAvailable = true
                            _isOnDeviceModelAvailable.value = true
                            debugLog("✅ Gemini Nano Prompt API: AVAILABLE")
                            // Warmup failure is ignored because the status check already reported
                            // the model usable.
                            try { model.warmup() } catch (_: Exception) {}
                        }
                        FeatureStatus.DOWNLOADABLE -> {
                            debugLog("⬇️ Gemini Nano: DOWNLOADABLE — triggering download")
                            // The download is only started here; isPromptAvailable stays false
                            // until a later status check reports AVAILABLE.
                            triggerModelDownload()
                        }
                        FeatureStatus.DOWNLOADING -> {
                            debugLog("⏳ Gemini Nano: DOWNLOADING")
                        }
                        else -> {
                            debugLog("❌ Gemini Nano: UNAVAILABLE on this device (status=$status)")
                        }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Gemini Nano status check failed: ${e.message}")
                }

                // --- Proofreading ---
                try {
                    val proofOptions = ProofreaderOptions.builder(context)
                        .setInputType(1)
                        .setLanguage(0) // English
                        .build()
                    val proofreader = Proofreading.getClient(proofOptions)
                    // get() blocks this IO thread until the status future completes, which keeps
                    // the three checks sequential.
                    val status = proofreader.checkFeatureStatus().get()
                    // Any status other than AVAILABLE, including DOWNLOADABLE or DOWNLOADING,
                    // counts as not available.
                    isProofreadingAvailable = status == FeatureStatus.AVAILABLE
                    debugLog("📋 Proofreading: ${if (isProofreadingAvailable) "AVAILABLE" else "NOT AVAILABLE (status=$status)"}")
                    // Client is closed after the probe; it is only used for the status check and a
                    // new one is needed for real work.
                    proofreader.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Proofreading check failed: ${e.message}")
                }

                // --- Rewriting ---
                try {
                    val rewriteOptions = RewriterOptions.builder(context)
                        .setOutputType(5) // PROFESSIONAL
                        .setLanguage(0) // English
                        .build()
                    val rewriter = Rewriting.getClient(rewriteOptions)
                    val status = rewriter.checkFeatureStatus().get()
                    isRewritingAvailable = status == FeatureStatus.AVAILABLE
                    debugLog("✏️ Rewriting: ${if (isRewritingAvailable) "AVAILABLE" else "NOT AVAILABLE (status=$status)"}")
                    rewriter.close()
                } catch (e: Exception) {
                    Log.w(TAG, "Rewriting check failed: ${e.message}")
                }

                // Any one GenAI feature marks the on-device model available; a Prompt-only
                // AVAILABLE has already set it above.
                if (isProofreadingAvailable || isRewritingAvailable || isPromptAvailable) {
                    _isOnDeviceModelAvailable.value = true
                }
                debugLog("🤖 On-device AI summary: prompt=$isPromptAvailable, proofread=$isProofreadingAvailable, rewrite=$isRewritingAvailable")
            }
        } catch (e: Exception) {
            Log.w(TAG, "ML Kit GenAI not available: ${e.message}")
            _isOnDeviceModelAvailable.value = false
        }
    }

    /**
     * Returns silently when no generative client exists; the collecting coroutine lives on the
     * manager scope, so download events keep logging after the caller returns.
     */
    private fun triggerModelDownload() {
        try {
            val model = generativeModel ?: return
            val downloadFlow = model.download()
            scope.launch {
                collectModelDownload(downloadFlow, this@NLPManager)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Model download trigger failed: ${e.message}")
        }
    }


    // ═══════════════════════════════════════════════
    // ML KIT: Downloaded Translation Models
    // ═══════════════════════════════════════════════

    private fun refreshDownloadedLanguages() {
        // Asynchronous; the downloaded set stays empty until the success listener runs, and on
        // failure it keeps its previous value.
        modelManager.getDownloadedModels(TranslateRemoteModel::class.java)
            .addOnSuccessListener { models ->
                val langs = models.map { it.language }.toSet()
                _downloadedLanguages.value = langs
                Log.d(TAG, "Downloaded translation models: $langs")
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Failed to list downloaded models: ${e.message}")
            }
    }

    /**
     * Reads the current download state only; it does not trigger a download.
     */
    private fun isLocalLLMAvailable(): Boolean = localLLMManager.isModelDownloaded.value

    private suspend fun localLLMGenerate(prompt: String): String = localLLMManager.generate(prompt)

    /**
     * The tag is stored as given, with no validation.
     */
    fun setDetectedLanguage(tag: String) {
        _detectedLanguage.value = tag
    }

    /**
     * Auto-correct spelling and grammar.
     */
    suspend fun processCorrection(text: String): String = withContext(Dispatchers.Default) {
        _isProcessing.value = true
        try {
            // Only the first 50 characters of the input are logged, and the result log keeps 80.
            debugLog("📝 processCorrection: proofread=$isProofreadingAvailable, prompt=$isPromptAvailable, localLLM=${isLocalLLMAvailable()}, input='${text.take(50)}'")
            // Order matters: the proofreading API wins over the prompt API, then the local LLM,
            // and rule-based correction runs only when no AI backend is available.
            val result = when {
                isProofreadingAvailable -> {
                    debugLog("📝 Using PROOFREADING API")
                    aiCorrect(text)
                }
                isPromptAvailable -> {
                    debugLog("📝 Using PROMPT API for correction")
                    aiCorrectViaPrompt(text)
                }
                isLocalLLMAvailable() -> {
                    debugLog("📝 Using LOCAL LLM for correction")
                    val prompt = "Correct the spelling and grammar of this text. Return ONLY the corrected text, nothing else:\n$text"
                    localLLMGenerate(prompt)
                }
                else -> {
                    debugLog("📝 Using RULE-BASED correction")
                    autoCorrect(text)
                }
            }
            debugLog("📝 processCorrection result: '${result.take(80)}'")
            // Whichever backend produced the text, the result is passed through validateResult
            // against the original input before it is returned, so every path goes through the
            // same final check.
            validateResult(text, result)
        } finally {
            // Reset in finally so the processing flag clears even when a backend throws or the
            // coroutine is cancelled; otherwise it would stay true.
            _isProcessing.value = false
        }
    }

    /**
     * Improve message style. Dating styles use the prompt API or the local LLM,
     * other styles prefer the rewrite API when no conversation context is given.
     * Falls back to rule-based improvement when no AI backend is available.
     */
    suspend fun processImprovement(
        text: String,
        style: ImprovementStyle,
        conversationContext: String = ""
    ): String = withContext(Dispatchers.Default) {
        _isProcessing.value = true
        try {
            Log.e(TAG, "📝 processImprovement: style=${style.displayName}, rewrite=$isRewritingAvailable, prompt=$isPromptAvailable, localLLM=${isLocalLLMAvailable()}, input='${text.take(50)}'")
            val result = when {
                // Dating style: prefer AI
                style.category == StyleCategory.DATING -> {
                    if (isPromptAvailable) {
                        aiImproveViaPrompt(text, style, conversationContext)
                    } else if (isLocalLLMAvailable()) {
                        val prompt = "Rewrite this message in a ${style.displayName.lowercase()} tone. Return ONLY the rewritten text:\n$text"
                        localLLMGenerate(prompt)
                    } else {
                        improveMessageRuleBased(text, style)
                    }
                }
                // Non-dating: use rewrite API if no context needed
                isRewritingAvailable && conversationContext.isEmpty() -> aiImprove(text, style)
                // Otherwise: Prompt API
                isPromptAvailable -> aiImproveViaPrompt(text, style, conversationContext)
                // Then: local LLM
                isLocalLLMAvailable() -> {
                    // Empty context adds nothing, so the prompt stays the plain rewrite
                    // instruction followed by the text.
                    val contextPart = if (conversationContext.isNotEmpty()) "\nConversation context:\n$conversationContext\n" else ""
                    val prompt = "Rewrite this message in a ${style.displayName.lowercase()} tone.${contextPart}\nReturn ONLY the rewritten text:\n$text"
                    localLLMGenerate(prompt)
                }
                else -> improveMessageRuleBased(text, style)
            }
            Log.e(TAG, "📝 processImprovement result: '${result.take(80)}'")
            validateResult(text, result)
        } finally {
            _isProcessing.value = false
        }
    }

    /**
     * Translate text into the given target language.
     * Uses AI Prompt first, then the local LLM, ML Kit as the last fallback.
     */
    suspend fun processTranslation(text: String, targetLanguage: String): String? =
        withContext(Dispatchers.Default) {
            // The processing flag is cleared in finally, so an early return or an exception still
            // resets it. Overlapping calls share one flag, so the first to finish clears it while
            // others still run.
            _isProcessing.value = true
            try {
                if (isPromptAvailable) {
                    val aiResult = aiTranslateViaPrompt(text, targetLanguage)
                    if (aiResult != null) return@withContext aiResult
                }
                if (isLocalLLMAvailable()) {
                    val targetName = languageName(targetLanguage)
                    val prompt = "Translate the following text into $targetName. " +
                        "Return ONLY the translated text:\n$text"
                    val localResult = localLLMGenerate(prompt)
                    // A reply that contains the engine's own status text is treated as a failure,
                    // and the request falls through to ML Kit.
                    if (localResult.isNotBlank() && !localResult.contains("Native inference engine")) {
                        return@withContext localResult
                    }
                }
                // ML Kit is the last step and its result is returned without the checks applied
                // above.
                mlKitTranslate(text, targetLanguage)
            } finally { _isProcessing.value = false }
        }

    /**
     * Ask AI a question. No history passed.
     * Uses the prompt API, then the local LLM, otherwise returns null.
     */
    suspend fun processAskAI(question: String): String? =
        withContext(Dispatchers.Default) {
            _isProcessing.value = true
            try {
                when {
                    // With the prompt API available, its answer is returned even when null; the
                    // local LLM is not tried.
                    isPromptAvailable -> aiAsk(question)
                    isLocalLLMAvailable() -> {
                        val prompt = "You are a helpful assistant in a messaging app. " +
                            "Answer concisely:\n$question"
                        localLLMGenerate(prompt)
                    }
                    else -> null
                }
            } finally { _isProcessing.value = false }
        }

    /**
     * Translate received messages for display.
     * Uses AI Prompt first, then the local LLM, ML Kit as the last fallback.
     * Target language is the device's default locale.
     */
    suspend fun processTranslateReceived(text: String): String? =
        withContext(Dispatchers.Default) {
            _isProcessing.value = true
            try {
                // The device locale is read on every call, so a locale change applies to the next
                // message.
                val deviceLang = java.util.Locale.getDefault().toLanguageTag().substringBefore('-')
                if (isPromptAvailable) {
                    val aiResult = aiTranslateViaPrompt(text, deviceLang)
                    if (aiResult != null) return@withContext aiResult
                }
                if (isLocalLLMAvailable()) {
                    val targetName = languageName(deviceLang)
                    val prompt = "Translate the following text into $targetName. " +
                        "Return ONLY the translated text:\n$text"
                    val localResult = localLLMGenerate(prompt)
                    if (localResult.isNotBlank() && !localResult.contains("Native inference engine")) {
                        return@withContext localResult
                    }
                }
                mlKitTranslate(text, deviceLang)
            } finally { _isProcessing.value = false }
        }

    // ═════════════════════════════════════════════════════════════════
    //  VALIDATION — reject corrupted AI results
    // ═════════════════════════════════════════════════════════════════

    /**
     * Check if AI result is sane.
     *
     * Rejects output that is the input followed by a short tail made
     * entirely of digits or symbols, and output that is far shorter
     * than a longer input. Rejected results fall back to rule-based
     * correction of the input.
     */
    private fun validateResult(input: String, output: String): String {
        val trimmedInput = input.trim()
        val trimmedOutput = output.trim()
        // Blank output gives back the trimmed input unchanged, not a corrected one.
        if (trimmedOutput.isBlank()) return trimmedInput
        if (trimmedOutput == trimmedInput) return trimmedOutput

        // Output is the input followed by a tail of at most 3 characters
        // that consists only of digits or symbols.
        if (trimmedOutput.startsWith(trimmedInput) &&
            trimmedOutput.length <= trimmedInput.length + 3) {
            // The tail left after the input prefix is at most 3 characters, since the length check
            // above caps the output at input length + 3.
            val appended = trimmedOutput.removePrefix(trimmedInput)
            // An empty tail cannot get here, because identical output already returned; isNotEmpty
            // keeps all() from accepting it anyway.
            val isOnlyDigitsOrSymbols = appended.isNotEmpty() && appended.all {
                it.isDigit() || it in setOf('~', '`', '@', '#', '$', '%', '^', '&', '*', '_', '=', '+', '|', '\\', '<', '>')
            }
            if (isOnlyDigitsOrSymbols) {
                Log.w("NLPManager", "⚠️ Corrupted AI result detected: appended='"
                    + appended + "', falling back to rule-based")
                return autoCorrect(trimmedInput)
            }
        }
        // Integer division: an input of 30 characters rejects outputs under 10. Inputs of 10
        // characters or fewer are never rejected for length.
        if (trimmedOutput.length < trimmedInput.length / 3 && trimmedInput.length > 10) {
            Log.w("NLPManager", "⚠️ Suspicious AI result: output too short (${trimmedOutput.length} vs ${trimmedInput.length})")
            return autoCorrect(trimmedInput)
        }
        return trimmedOutput
    }

    /**
     * ML Kit Proofreading: proofread text and return best suggestion.
     * The proofreader language is chosen from the detected language of the text.
     * Returns proofread text, or a rule-based correction on failure.
     */
    private suspend fun aiCorrect(text: String): String = withContext(Dispatchers.IO) {
        // Any failure from building the client, the status check or inference ends in rule-based
        // correction. Callers always get a string back.
        return@withContext try {
            // Detect language dynamically
            val detectedLang = detectLanguage(text)
            // Detection runs on every call, so a single session can proofread messages in
            // different languages.
            val langCode = mapToProofreaderLanguage(detectedLang)

            val options = ProofreaderOptions.builder(context)
                .setInputType(1)
                .setLanguage(langCode)
                .build()
            val proofreader = Proofreading.getClient(options)

            // Status 3 means the feature is ready to use
            val featureCheck = proofreader.checkFeatureStatus().get()
            // Any status other than ready sends the text down the fallback chain: the Prompt API
            // if it is available, otherwise the local rules. The text is never returned
            // unprocessed.
            if (featureCheck == 3) {
                val request = ProofreadingRequest.builder(text).build()
                val result = proofreader.runInference(request).get()
                // The client is closed in each branch once its status or result is no longer
                // needed. A fresh client is built per call because the language can differ from
                // one text to the next.
                proofreader.close()
                // Only the first suggestion is used. An empty result list leaves the input
                // unchanged rather than clearing it.
                val suggestion = result.results.firstOrNull()
                val corrected = suggestion?.text ?: text
                Log.d("NLPManager", "AI Proofread ($detectedLang): '${text.take(30)}' -> '${corrected.take(30)}'")
                corrected
            } else {
                proofreader.close()
                Log.d("NLPManager", "Proofreading not available for $detectedLang (status=$featureCheck), using prompt fallback")
                // Prompt fallback when the Prompt API is available, otherwise rules
                if (!isPromptAvailable) return@withContext autoCorrect(text)
                aiCorrectViaPrompt(text)
            }
        } catch (e: Exception) {
            Log.w("NLPManager", "AI proofreading failed: ${e.message}, falling back to rules")
            autoCorrect(text)
        }
    }

    /**
     * AI correction via the Prompt API — used as fallback when proofreading is unavailable.
     * Only called when isPromptAvailable == true.
     */
    private suspend fun aiCorrectViaPrompt(text: String): String = withContext(Dispatchers.IO) {
        return@withContext try {
            val detectedLang = detectLanguage(text)
            val langName = languageName(detectedLang)
            val prompt = "Correct the spelling and grammar of this $langName text. Return ONLY the corrected text, nothing else:\n$text"
            // This assumes the caller checked isPromptAvailable. If the model is null, the
            // resulting exception is caught below and the text goes to autoCorrect.
            val response = generativeModel!!.generateContent(prompt)
            // The model's reply is trimmed so surrounding blank lines do not end up in the
            // message. With no candidate, the original text is kept.
            val corrected = response.candidates.firstOrNull()?.text?.trim() ?: text
            Log.d("NLPManager", "AI Correct via Prompt ($detectedLang): '${text.take(30)}' -> '${corrected.take(30)}'")
            corrected
        } catch (e: Exception) {
            Log.w("NLPManager", "AI correct via prompt failed: ${e.message}")
            autoCorrect(text)
        }
    }

    /**
     * ML Kit Rewriting: improve message in a given style.
     * Returns improved text, or a rule-based improvement on failure.
     */
    private suspend fun aiImprove(
        text: String,
        style: ImprovementStyle
    ): String = withContext(Dispatchers.IO) {
        return@withContext try {
            val outputType = mapToRewriterOutputType(style)
            val options = RewriterOptions.builder(context)
                .setOutputType(outputType)
                .setLanguage(0)
                .build()
            val rewriter = Rewriting.getClient(options)

            val featureCheck = rewriter.checkFeatureStatus().get()
            // This is the same readiness value the proofreader checks for. Anything else falls
            // back to the prompt or to the rules.
            if (featureCheck == 3) {
                val request = RewritingRequest.builder(text).build()
                val result = rewriter.runInference(request).get()
                rewriter.close()
                val suggestion = result.results.firstOrNull()
                val rewritten = suggestion?.text ?: text
                Log.d("NLPManager", "AI Rewrite (${style.displayName}): '${text.take(30)}' -> '${rewritten.take(30)}'")
                rewritten
            } else {
                rewriter.close()
                Log.d("NLPManager", "Rewriting not available (status=$featureCheck), using prompt fallback")
                if (isPromptAvailable) {
                    aiImproveViaPrompt(text, style)
                } else {
                    improveMessageRuleBased(text, style)
                }
            }
        } catch (e: Exception) {
            // Errors never reach the caller. The rule-based improvement is returned in the chosen
            // style instead.
            Log.w("NLPManager", "AI rewriting failed: ${e.message}, falling back to rules")
            improveMessageRuleBased(text, style)
        }
    }

    /**
     * Prompt API fallback for message improvement.
     * Used when ML Kit Rewriting is not available.
     */
    private suspend fun aiImproveViaPrompt(
        text: String,
        style: ImprovementStyle,
        conversationContext: String = ""
    ): String = withContext(Dispatchers.IO) {
        return@withContext try {
            val styleDescription = getStyleDescription(style)
            val detectedLang = detectLanguage(text)
            val langName = languageName(detectedLang)
            // The context block is added only when history is supplied. With the default empty
            // string, the prompt is just the instruction, the style description and the text.
            val contextSection = if (conversationContext.isNotEmpty()) {
                "\n\nConversation context (last messages):\n$conversationContext\n"
            } else ""

            val prompt =
                "Rewrite this $langName message in a ${style.displayName.lowercase()} tone.\n" +
                "$styleDescription\n" +
                "$contextSection" +
                "Return ONLY the rewritten text in $langName, nothing else:\n$text"

            val response = generativeModel!!.generateContent(prompt)
            val rewritten = response.candidates.firstOrNull()?.text?.trim() ?: text
            Log.d("NLPManager", "AI Improve via Prompt (${style.displayName}): '${text.take(30)}' -> '${rewritten.take(30)}'")
            rewritten
        } catch (e: Exception) {
            Log.w("NLPManager", "AI improve via prompt failed: ${e.message}")
            improveMessageRuleBased(text, style)
        }
    }

    /** Send a question to the Prompt API AI assistant */
    private suspend fun aiAsk(question: String): String = withContext(Dispatchers.IO) {
        // Unlike the other AI helpers, this one has no catch, so a null model or a failed
        // generation throws to the caller. A reply with no candidates becomes an empty string, not
        // the question.
        val response = generativeModel!!.generateContent(question)
        response.candidates.firstOrNull()?.text?.trim() ?: ""
    }

    // ─────────────────────────────────────────────────────────────────
    // Translator
    // ─────────────────────────────────────────────────────────────────

    /**
     * Translate a message to the target language by prompting the generative model.
     * Returns null if the model gives no text or the call fails.
     */
    private suspend fun aiTranslateViaPrompt(text: String, targetLanguage: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val targetLangName = languageName(targetLanguage)
                val prompt = "Translate the following text into $targetLangName. " +
                        "Return ONLY the translated text, nothing else:\n$text"

                // Throws NullPointerException while generativeModel is still null; the catch below
                // turns that into a null result just like any model error.
                val response = generativeModel!!.generateContent(prompt)
                // Only the first candidate is used. Trimming strips leading and trailing
                // whitespace around the reply, and a candidate with no text gives null.
                val translated = response.candidates.firstOrNull()?.text?.trim()
                if (translated != null) {
                    Log.d("NLPManager", "AI Translate to $targetLangName: '${text.take(30)}' -> '${translated.take(30)}'")
                }
                translated
            } catch (e: Exception) {
                Log.w("NLPManager", "AI translate via prompt failed: ${e.message}")
                null
            }
        }
    }

    private suspend fun mlKitTranslate(text: String, targetLanguage: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val detectedLang = detectLanguage(text)
                val sourceMlLang = mapToTranslateLanguage(detectedLang)
                val targetMlLang = mapToTranslateLanguage(targetLanguage)

                // Either side lacking an ML Kit code means no translator can be built; null tells
                // the caller no translation was made, rather than handing back the original text.
                if (sourceMlLang == null || targetMlLang == null) {
                    Log.w("NLPManager", "Unsupported language pair: $detectedLang -> $targetLanguage")
                    return@withContext null
                }

                // Detected language already matches the target, so the input comes back unchanged
                // without creating a translator or downloading a model.
                if (sourceMlLang == targetMlLang) return@withContext text

                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(sourceMlLang)
                    .setTargetLanguage(targetMlLang)
                    .build()
                val translator = Translation.getClient(options)
                val conditions = DownloadConditions.Builder().build()
                // Blocks this IO-dispatcher thread until the model is on the device; the first
                // translation for a new language pair can wait on a full download, and Tasks.await
                // rethrows any failure, which the catch turns into null.
                Tasks.await(translator.downloadModelIfNeeded(conditions))
                val result = Tasks.await(translator.translate(text))
                // Skipped when download or translate throws, so the client is only closed on the
                // success path.
                translator.close()
                refreshDownloadedLanguages()
                Log.d("NLPManager", "Translated ($detectedLang->$targetLanguage): '${text.take(30)}' -> '${result.take(30)}'")
                result
            } catch (e: Exception) {
                Log.e("NLPManager", "ML Kit translation failed: ${e.message}")
                null
            }
        }
    }

    /** Map ISO 639-1 language code to ML Kit language code. */
    private fun mapToTranslateLanguage(langCode: String): String? {
        // Only the primary subtag counts, so "pt-BR" and "PT" both become "pt". An empty code
        // stays empty and falls to the else branch.
        val normalized = langCode.lowercase().split("-")[0]
        return when (normalized) {
            "af" -> "af"; "ar" -> "ar"; "be" -> "be"; "bg" -> "bg"
            "bn" -> "bn"; "ca" -> "ca"; "cs" -> "cs"; "cy" -> "cy"
            "da" -> "da"; "de" -> "de"; "el" -> "el"; "en" -> "en"
            "eo" -> "eo"; "es" -> "es"; "et" -> "et"; "fa" -> "fa"
            "fi" -> "fi"; "fr" -> "fr"; "ga" -> "ga"; "gl" -> "gl"
            "gu" -> "gu"; "he" -> "he"; "hi" -> "hi"; "hr" -> "hr"
            "ht" -> "ht"; "hu" -> "hu"; "id" -> "id"; "is" -> "is"
            "it" -> "it"; "ja" -> "ja"; "ka" -> "ka"; "kn" -> "kn"
            "ko" -> "ko"; "lt" -> "lt"; "lv" -> "lv"; "mk" -> "mk"
            "mr" -> "mr"; "ms" -> "ms"; "mt" -> "mt"; "nl" -> "nl"
            "no" -> "no"; "pl" -> "pl"; "pt" -> "pt"; "ro" -> "ro"
            "ru" -> "ru"; "sk" -> "sk"; "sl" -> "sl"; "sq" -> "sq"
            "sv" -> "sv"; "sw" -> "sw"; "ta" -> "ta"; "te" -> "te"
            "th" -> "th"; "tl" -> "tl"; "tr" -> "tr"; "uk" -> "uk"
            "ur" -> "ur"; "vi" -> "vi"; "zh" -> "zh"
            else -> {
                Log.w("NLPManager", "No ML Kit mapping for language: $normalized")
                null
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Proofreader language mapping (for grammar correction)
    // ─────────────────────────────────────────────────────────────────
    private fun mapToProofreaderLanguage(langCode: String): Int {
        // Unknown and empty codes share 0 with "en", so the caller cannot tell an unsupported
        // language from English.
        return when (langCode.lowercase().split("-")[0]) {
            "de" -> 3
            "en" -> 0
            "es" -> 6
            "fr" -> 4
            "it" -> 5
            "ja" -> 1
            "ko" -> 2
            else -> 0
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Rewriter: map improvement styles to OutputType
    // ─────────────────────────────────────────────────────────────────
    private fun mapToRewriterOutputType(style: ImprovementStyle): Int {
        // Several styles share one output type, e.g. FLIRTY, SEDUCTIVE and INTRIGUED all give 6,
        // and FORMAL and PROFESSIONAL both give 5. The when has no else, so a new ImprovementStyle
        // constant will not compile until it is mapped here.
        return when (style) {
            ImprovementStyle.FORMAL -> 5
            ImprovementStyle.CASUAL -> 4
            ImprovementStyle.FLIRTY -> 6
            ImprovementStyle.SEDUCTIVE -> 6
            ImprovementStyle.PLAYFUL -> 2
            ImprovementStyle.PERSUASIVE -> 1
            ImprovementStyle.PROFESSIONAL -> 5
            ImprovementStyle.FRIENDLY -> 4
            ImprovementStyle.INTRIGUED -> 6
        }
    }

    /**
     * Convert a language code to its English name for LLM prompts.
     * E.g. "de" → "German", "en" → "English", "ja" → "Japanese".
     */
    private fun languageName(langCode: String): String {
        // Unlisted codes use the JVM locale's display name, e.g. "sw" gives "Swahili" under an
        // English default locale. Codes the JVM cannot name fall back to "the detected language"
        // so the prompt stays a sentence.
        return when (langCode.lowercase().split("-")[0]) {
            "en" -> "English"; "es" -> "Spanish"; "fr" -> "French"
            "de" -> "German"; "it" -> "Italian"; "pt" -> "Portuguese"
            "ru" -> "Russian"; "ja" -> "Japanese"; "ko" -> "Korean"
            "zh" -> "Chinese"; "ar" -> "Arabic"; "hi" -> "Hindi"
            "nl" -> "Dutch"; "sv" -> "Swedish"; "pl" -> "Polish"
            "tr" -> "Turkish"; "th" -> "Thai"; "vi" -> "Vietnamese"
            "id" -> "Indonesian"; "uk" -> "Ukrainian"; "no" -> "Norwegian"
            "da" -> "Danish"; "fi" -> "Finnish"; "he" -> "Hebrew"
            "fa" -> "Persian"
            else -> Locale(langCode).displayLanguage.ifBlank { "the detected language" }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Model Management
    // ─────────────────────────────────────────────────────────────────

    fun getSupportedLanguages(): List<String> {
        // Lists every language ML Kit can translate, including ones whose model is not yet
        // downloaded.
        return TranslateLanguage.getAllLanguages()
    }

    fun downloadLanguageModel(languageCode: String, onComplete: (Boolean) -> Unit = {}) {
        // An unmappable code reports failure through the callback at once, with no model request
        // made.
        val mlLang = mapToTranslateLanguage(languageCode) ?: run {
            onComplete(false)
            return
        }
        val model = TranslateRemoteModel.Builder(mlLang).build()
        val conditions = DownloadConditions.Builder().build()
        // The callbacks run whenever the Task completes, not before this method returns, so
        // callers must not expect onComplete to have fired yet.
        modelManager.download(model, conditions)
            .addOnSuccessListener {
                Log.d("NLPManager", "Downloaded translation model: $languageCode")
                // The cached downloaded-language state is refreshed before onComplete, so the
                // callback sees the new model.
                refreshDownloadedLanguages()
                onComplete(true)
            }
            .addOnFailureListener { e ->
                Log.e("NLPManager", "Failed to download model $languageCode: ${e.message}")
                onComplete(false)
            }
    }

    fun deleteLanguageModel(languageCode: String, onComplete: (Boolean) -> Unit = {}) {
        val mlLang = mapToTranslateLanguage(languageCode) ?: run {
            onComplete(false)
            return
        }
        val model = TranslateRemoteModel.Builder(mlLang).build()
        // Uses the same mapped code as download, so "en-US" deletes the "en" model.
        modelManager.deleteDownloadedModel(model)
            .addOnSuccessListener {
                Log.d("NLPManager", "Deleted translation model: $languageCode")
                refreshDownloadedLanguages()
                onComplete(true)
            }
            .addOnFailureListener { e ->
                Log.e("NLPManager", "Failed to delete model $languageCode: ${e.message}")
                onComplete(false)
            }
    }

    /**
     * Detect language of text using ML Kit
     */
    suspend fun detectLanguage(text: String): String = withContext(Dispatchers.Default) {
        // Tasks.await blocks its thread and throws when called on the main thread, which is why
        // this runs on Dispatchers.Default.
        try {
            val identifier = languageIdentifier ?: return@withContext "und"
            // A missing identifier reports "und" without touching _detectedLanguage, so the last
            // detected language stays as it was.
            val code = Tasks.await(identifier.identifyLanguage(text))
            _detectedLanguage.value = code
            code
        } catch (e: Exception) {
            Log.w(TAG, "Language detection failed: ${e.message}")
            "und"
        }
    }

    /**
     * Auto-correct text using rule-based corrections
     */
    fun autoCorrect(text: String, language: String? = null): String {
        var corrected = text
        // Fix capitalization at sentence start
        corrected = capitalizeFirstLetter(corrected)
        // Fix multiple spaces
        corrected = fixDoubleSpaces(corrected)
        // Ensure ending punctuation
        corrected = ensurePunctuation(corrected)
        return corrected
    }

    /**
     * Improve message tone using on-device rules
     */
    fun improveMessageRuleBased(text: String, style: ImprovementStyle): String {
        // Every style starts from auto-corrected text. Styles that call autoCorrect again get the
        // same result, since the text is already capitalized and punctuated.
        var improved = autoCorrect(text)

        improved = when (style) {
            ImprovementStyle.FORMAL -> formalizeText(improved)
            ImprovementStyle.CASUAL -> makeCasual(improved)
            ImprovementStyle.FRIENDLY -> makeFriendly(improved)
            ImprovementStyle.PROFESSIONAL -> makeProfessional(improved)
            ImprovementStyle.PLAYFUL -> makePlayful(improved)
            ImprovementStyle.PERSUASIVE -> makePersuasive(improved)
            ImprovementStyle.FLIRTY -> makeFlirty(improved)
            ImprovementStyle.SEDUCTIVE -> makeSeductive(improved)
            ImprovementStyle.INTRIGUED -> makeIntrigued(improved)
        }

        return improved
    }

    /**
     * Simple sentiment analysis
     */
    fun analyzeSentiment(text: String): Pair<Sentiment, Double> {
        val lowerText = text.lowercase()

        val positiveWords = listOf(
            "good", "great", "love", "happy", "wonderful", "excellent",
            "amazing", "fantastic", "thanks", "thank"
        )

        val negativeWords = listOf(
            "bad", "hate", "terrible", "awful", "horrible", "worst",
            "angry", "sad", "disappointed", "annoying"
        )

        // Matching is by substring, so one word can count more than once: "thanks" matches both
        // "thanks" and "thank".
        val positiveCount = positiveWords.count { lowerText.contains(it) }
        val negativeCount = negativeWords.count { lowerText.contains(it) }

        // A tie, including no hits at all, is NEUTRAL with a fixed 0.5.
        return when {
            // The +1 keeps the score below 1 and avoids dividing by zero. For example, 2 positive
            // and 1 negative hits give 2 / (2 + 1 + 1) = 0.5.
            positiveCount > negativeCount ->
                Sentiment.POSITIVE to (positiveCount.toDouble() / (positiveCount + negativeCount + 1))
            negativeCount > positiveCount ->
                Sentiment.NEGATIVE to (negativeCount.toDouble() / (positiveCount + negativeCount + 1))
            else -> Sentiment.NEUTRAL to 0.5
        }
    }

    // ========== Text Processing Helpers ==========

    private fun capitalizeFirstLetter(text: String): String {
        // An empty string has no first character to change, so it is returned as is.
        if (text.isEmpty()) return text
        return text.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
    }

    private fun fixDoubleSpaces(text: String): String {
        // \s also matches tabs and newlines, so a run like "\n\n" becomes one space. A single tab
        // or newline is kept.
        return text.replace(Regex("\\s{2,}"), " ")
    }

    private fun ensurePunctuation(text: String): String {
        val trimmed = text.trimEnd()
        if (trimmed.isEmpty()) return text
        val lastChar = trimmed.last()
        // Text that already ends in punctuation comes back unchanged, trailing whitespace
        // included. Otherwise the trimmed text gets a period, so "hi  " becomes "hi.".
        return if (lastChar.isLetterOrDigit()) "$trimmed." else text
    }

    private fun formalizeText(text: String): String {
        var result = text
        // Expand contractions to formal equivalents
        contractionsToFormal.forEach { (contraction, formal) ->
            result = result.replace(Regex("(?i)\\b${Regex.escape(contraction)}\\b"), formal)
        }
        result = capitalizeFirstLetter(result)
        result = ensurePunctuation(result)
        return result
    }

    private fun makeCasual(text: String): String {
        var result = text
        formalToCasual.forEach { (formal, casual) ->
            result = result.replace(formal, casual, ignoreCase = true)
        }
        // Remove trailing periods for casual tone
        if (result.endsWith(".") && !result.endsWith("...")) {
            result = result.dropLast(1)
        }
        return result
    }

    private fun makeFriendly(text: String): String {
        var result = autoCorrect(text)
        // Add warm opener if not already friendly
        if (!result.lowercase().startsWith("hey") && !result.lowercase().startsWith("hi")) {
            val greetings = listOf("Hey! ", "Hi there! ", "Hello! ")
            val greeting = greetings.random()
            // The greeting is picked at random, so the same input can give different output. The
            // original first letter is lowercased after the greeting, so "Thanks." becomes "Hey!
            // thanks.".
            result = greeting + result.replaceFirstChar { it.lowercase() }
        }
        return result
    }

    private fun makeProfessional(text: String): String {
        var result = formalizeText(text)
        // Ensure clean sentence structure
        val sentences = result.split(". ").map { it.trim() }.filter { it.isNotEmpty() }
        result = sentences.joinToString(". ") { capitalizeFirstLetter(it) }
        // The text always ends with a period here, even if it ended with "!" or "?".
        if (!result.endsWith(".")) result += "."
        return result
    }

    private fun makePlayful(text: String): String {
        var result = makeCasual(text)
        // makeCasual has already removed a single final period, so this branch only sees text that
        // still ends in "." after that, such as an ellipsis.
        if (result.endsWith(".")) {
            result = result.dropLast(1) + "!"
        } else if (!result.endsWith("!") && !result.endsWith("?")) {
            result += "!"
        }
        return result
    }

    private fun makePersuasive(text: String): String {
        var result = makeProfessional(text)
        // These replacements run after makeProfessional, so they see expanded, capitalized text.
        // Each one needs the trailing space to match.
        result = result.replace("I think ", "I am confident that ", ignoreCase = true)
        result = result.replace("maybe ", "certainly ", ignoreCase = true)
        result = result.replace("perhaps ", "undoubtedly ", ignoreCase = true)
        result = result.replace("might ", "will ", ignoreCase = true)
        return result
    }

    private fun makeFlirty(text: String): String {
        var result = autoCorrect(text)
        if (result.endsWith(".")) {
            result = result.dropLast(1) + " ;)"
        } else if (!result.endsWith(";)") && !result.endsWith("\uD83D\uDE09")) {
            result += " ;)"
        }
        return result
    }

    private fun makeSeductive(text: String): String {
        var result = autoCorrect(text)
        // This is a substring replace, so it also changes words that merely contain "like" or
        // "nice".
        result = result.replace("like", "adore", ignoreCase = true)
        result = result.replace("nice", "irresistible", ignoreCase = true)
        if (result.endsWith(".")) {
            result = result.dropLast(1) + "..."
        }
        return result
    }

    private fun makeIntrigued(text: String): String {
        var result = autoCorrect(text)
        if (!result.endsWith("?") && !result.endsWith("...")) {
            // A final period becomes "..." rather than gaining one after it.
            result = if (result.endsWith(".")) result.dropLast(1) + "..." else result + "..."
        }
        return result
    }

    /**
     * Get description of a style.
     */
    private fun getStyleDescription(style: ImprovementStyle): String {
        return when (style) {
            ImprovementStyle.FORMAL -> "Use formal language, no contractions, proper grammar."
            ImprovementStyle.CASUAL -> "Use relaxed, everyday language with contractions."
            ImprovementStyle.FRIENDLY -> "Use warm, approachable language. Add a friendly greeting if appropriate."
            ImprovementStyle.PROFESSIONAL -> "Use business-appropriate language, clear and concise."
            ImprovementStyle.PLAYFUL -> "Use fun, energetic language with enthusiasm."
            ImprovementStyle.PERSUASIVE -> "Use confident, convincing language. Replace hedging words with assertive ones."
            ImprovementStyle.FLIRTY -> "Use playful, charming language with subtle hints of romantic interest. Add wit and light teasing."
            ImprovementStyle.SEDUCTIVE -> "Use alluring, confident language that builds tension and intrigue. Be bold but tasteful."
            ImprovementStyle.INTRIGUED -> "Show genuine curiosity and fascination. Ask engaging follow-up questions. Express interest."
        }
    }

    /**
     * Suggest the best tone based on message content and context.
     * Returns the suggested style, or null if no strong suggestion.
     */
    fun suggestTone(message: String): ImprovementStyle? {
        val sentiment = analyzeSentiment(message).first
        val lowerMessage = message.lowercase()

        // Detect flirty/romantic context
        val flirtyWords = listOf("cute", "beautiful", "handsome", "date", "dinner", "drink", "tonight", "miss you", "thinking of you")
        val isFlirtyContext = flirtyWords.any { lowerMessage.contains(it) }

        // Detect questions
        val isQuestion = message.trimEnd().endsWith("?") || lowerMessage.contains("what do you think") || lowerMessage.contains("tell me")

        // The checks run in priority order: romantic words beat a question, and a question beats
        // sentiment. Neutral text with neither gives null.
        return when {
            isFlirtyContext -> ImprovementStyle.FLIRTY
            isQuestion -> ImprovementStyle.INTRIGUED
            sentiment == Sentiment.POSITIVE -> ImprovementStyle.FRIENDLY
            sentiment == Sentiment.NEGATIVE -> ImprovementStyle.PROFESSIONAL
            else -> null
        }
    }

    /**
     * Generate contextual smart reply suggestions.
     * Uses the AI prompt API if available, then on-device LLM, then rule-based.
     */
    suspend fun generateSmartReplies(
        lastMessage: String,
        conversationContext: String = ""
    ): List<String> = withContext(Dispatchers.Default) {
        // The finally block clears _isProcessing even when a generator throws or the coroutine is
        // cancelled.
        _isProcessing.value = true
        try {
            // The sources are tried in order: the prompt API, then a local model, then fixed
            // rules.
            when {
                isPromptAvailable -> {
                    aiGenerateSmartReplies(lastMessage, conversationContext)
                }
                isLocalLLMAvailable() -> {
                    localLLMSmartReplies(lastMessage, conversationContext)
                }
                else -> {
                    ruleBasedSmartReplies(lastMessage)
                }
            }
        } finally {
            _isProcessing.value = false
        }
    }

    // ===== Smart Reply =====

    private suspend fun localLLMSmartReplies(lastMessage: String, conversationContext: String): List<String> {
        return try {
            // The prompt asks for bare lines because the parsing below splits on newlines and
            // strips only "- " and "1." to "3." prefixes.
            val prompt = "Suggest 3 short reply options for this message." +
                (if (conversationContext.isNotEmpty()) "\nConversation context:\n$conversationContext\n" else "") +
                "\nMessage: \"$lastMessage\"\nReturn ONLY 3 lines, one reply per line, no numbering:"
            val result = localLLMGenerate(prompt)
            // Strip list markers the model may add and keep at most three usable lines
            val replies = result.lines()
                .map { it.trim().removePrefix("- ").removePrefix("1.").removePrefix("2.").removePrefix("3.").trim() }
                .filter { it.isNotBlank() && it.length > 2 }
                .take(3)
            // Fewer than two usable lines counts as a failed generation, so the caller always gets
            // at least two replies from one source or the other.
            if (replies.size >= 2) replies else ruleBasedSmartReplies(lastMessage)
        } catch (e: Exception) {
            Log.w("NLPManager", "Local LLM smart replies failed: ${e.message}")
            ruleBasedSmartReplies(lastMessage)
        }
    }

    private suspend fun aiGenerateSmartReplies(lastMessage: String, conversationContext: String): List<String> = withContext(Dispatchers.IO) {
        try {
            val lang = detectLanguage(lastMessage)
            val langName = languageName(lang)
            val prompt = "You are a messaging assistant. Given this received $langName message, suggest 3 short reply options.\n" +
                (if (conversationContext.isNotEmpty()) "\nConversation context:\n$conversationContext\n" else "") +
                "\nMessage received: \"$lastMessage\"\n\nRules:\n- Each reply must be 1-2 sentences max\n- Reply 1: warm/positive reaction\n- Reply 2: witty/clever response\n- Reply 3: curious follow-up question\n- Write in " +
                langName + "\n- Return ONLY 3 lines, one reply per line, no numbering, no quotes"
            // This path is chosen only when isPromptAvailable is set, which is expected to mean
            // generativeModel is non-null; otherwise the throw is caught below and rule-based
            // replies are returned.
            val response = generativeModel!!.generateContent(prompt)
            // An empty or missing candidate becomes "", which yields no lines and drops to the
            // rule-based fallback.
            val result = response.candidates.firstOrNull()?.text?.trim() ?: ""
            // Strip list markers the model may add and keep at most three usable lines
            val replies = result.lines()
                .map { it.trim().removePrefix("- ").removePrefix("1.").removePrefix("2.").removePrefix("3.").trim() }
                .filter { it.isNotBlank() && it.length > 2 }
                .take(3)
            Log.d("NLPManager", "AI Smart Replies (${replies.size}): ${replies.joinToString(" | ") { it.take(30) }}")
            if (replies.size >= 2) replies else ruleBasedSmartReplies(lastMessage)
        } catch (e: Exception) {
            Log.w("NLPManager", "AI smart replies failed: ${e.message}")
            ruleBasedSmartReplies(lastMessage)
        }
    }

    // === Localized Rule-Based Smart Replies ===
    private suspend fun ruleBasedSmartReplies(message: String): List<String> {
        // The replies are in the received message's own language. Only the primary subtag is
        // matched, so "de-AT" and "DE" both select the German list; any unlisted code falls to English.
        val lang = detectLanguage(message).lowercase().split("-").first()
        // Trailing whitespace is ignored, so "ok? " still counts as a question.
        val isQuestion = message.trimEnd().endsWith("?")

        return when (lang) {
            "de" -> if (isQuestion) listOf("Ja, klar!", "Gute Frage, lass mich nachdenken", "Was meinst du dazu?") else listOf("Super, danke!", "Das ist interessant!", "Erzahl mir mehr!")
            "es" -> if (isQuestion) listOf("Si, por supuesto!", "Buena pregunta, dejame pensar", "Y tu, que piensas?") else listOf("Genial, gracias!", "Que interesante!", "Cuentame mas!")
            "fr" -> if (isQuestion) listOf("Oui, bien sur !", "Bonne question, laisse-moi reflechir", "Et toi, qu'en penses-tu ?") else listOf("Super, merci !", "C'est interessant !", "Dis-m'en plus !")
            else -> if (isQuestion) listOf("Yes, absolutely!", "Good question, let me think about it", "What do you think?") else listOf("That's great, thanks!", "That's really interesting!", "Tell me more!")
        }
    }

    // ===== Conversation Starters =====

    suspend fun generateConversationSuggestions(mode: ConversationGeneratorMode, conversationContext: String = "", contactName: String = ""): List<String> = withContext(Dispatchers.Default) {
        _isProcessing.value = true
        try {
            // Order sets preference: the ML Kit model first, then the local LLM, then fixed
            // rule-based text, which needs no model.
            when {
                isPromptAvailable -> aiGenerateConversation(mode, conversationContext, contactName)
                isLocalLLMAvailable() -> localLLMConversation(mode, conversationContext, contactName)
                else -> ruleBasedConversation(mode, contactName)
            }
        } finally {
            // Reset in finally so an exception or cancellation never leaves the processing flag
            // stuck at true.
            _isProcessing.value = false
        }
    }

    /**
     * Build the prompt for conversation generation based on mode
     */
    private fun buildConversationPrompt(
        mode: ConversationGeneratorMode,
        conversationContext: String,
        contactName: String
    ): String {
        // An empty context adds nothing, so the prompt has no dangling "Recent conversation"
        // header.
        val contextPart = if (conversationContext.isNotEmpty()) {
            "\nRecent conversation for context:\n$conversationContext\n"
        } else ""

        // Produces a phrase such as " to someone named Sam". It is spliced into
        // "messages$namePart", so its leading space matters.
        val namePart = if (contactName.isNotEmpty()) " to someone named $contactName" else ""

        val modeInstructions = when (mode) {
            ConversationGeneratorMode.ICEBREAKER -> """
Mode: ICEBREAKER — Starting a brand new conversation with someone.
Generate 3 creative, attention-grabbing first messages$namePart. These should make the person WANT to reply.

Guidelines:
- NO generic openers like "Hey" or "How are you?" — those get ignored
- Use one of these approaches per suggestion: a witty observation or hot take, a fun hypothetical question ("Would you rather..."), or a specific shared-interest hook
- Be confident and interesting, show personality
- Keep it light and intriguing — make them curious about you
- 1-2 sentences max per suggestion

Examples of the QUALITY level expected (don't copy these, create original ones):
- "I have a theory that people who like pineapple on pizza are secretly the most adventurous people. Where do you stand?"
- "Okay real question — if you could master any skill overnight, what would it be and why?"
- "I just saw something that reminded me of your profile and now I'm genuinely curious — are you a morning person or a night owl?"
            """.trimIndent()
            ConversationGeneratorMode.RELAUNCH -> """
Mode: RELAUNCH — Re-engaging a conversation that went quiet for days.
Generate 3 natural messages$namePart to restart the conversation without seeming desperate.

Guidelines:
- Reference something interesting (a shared topic, current event, something you "just saw")
- Sound spontaneous, like you naturally thought of them — NOT like you've been waiting to text
- Avoid guilt-tripping ("you never replied") or being passive-aggressive
- Be warm and genuine, give them an easy hook to respond to
- 1-2 sentences max per suggestion

Examples of the QUALITY level expected (don't copy these, create original ones):
- "Hey! I just tried that restaurant you mentioned and okay wow, you were right"
- "Random thought but I just saw the funniest meme and you were literally the first person I wanted to send it to"
- "So I finally watched that show you recommended... we need to talk about that plot twist"
            """.trimIndent()
            ConversationGeneratorMode.FLIRTY -> """
Mode: FLIRTY — Playful, charming messages with romantic undertones.
Generate 3 flirty messages$namePart that are confident and fun without being creepy.

Guidelines:
- Be playful and teasing, not overtly sexual or aggressive
- Use subtle compliments that feel genuine, not rehearsed pickup lines
- Show confidence and wit — humor is attractive
- Create a sense of connection and mutual interest
- 1-2 sentences max per suggestion

Examples of the QUALITY level expected (don't copy these, create original ones):
- "I was trying to think of something clever to say but honestly you're kind of distracting"
- "Is it weird that talking to you is the highlight of my day? Because I'm not even sorry about it"
- "You have this annoying habit of making me smile at my phone in public"
            """.trimIndent()
            ConversationGeneratorMode.FRIENDLY -> """
Mode: FRIENDLY — Warm, caring messages showing genuine interest in their life.
Generate 3 friendly, warm messages$namePart that show you care.

Guidelines:
- Be genuinely interested in their wellbeing — not just small talk
- Share a small personal update or ask about something specific
- Create space for a real conversation, not just "hey how are you"
- Be positive and uplifting
- 1-2 sentences max per suggestion

Examples of the QUALITY level expected (don't copy these, create original ones):
- "I just had the best coffee of my life and it made me wonder — what's your go-to order?"
- "Hey! How did that thing you were nervous about go? I've been thinking about it"
- "I just discovered this amazing podcast and I feel like you'd love it — are you into true crime stuff?"
            """.trimIndent()
        }

        // Prompt layout is persona, then mode instructions, then optional context, then the output
        // rules. The rules ask for one suggestion per line, and the parsers above depend on that.
        return """You are a social messaging expert. $modeInstructions
$contextPart
STRICT RULES:
- Return EXACTLY 3 suggestions, one per line
- No numbering, no bullets, no quotes, no labels
- Each must sound natural, like a real person texting
- Vary the tone and approach across the 3 suggestions
- Be original — never use cliches or generic phrases"""
    }

    /**
     * LOCAL LLM — Generate conversation starters via the on-device model
     */
    private suspend fun localLLMConversation(
        mode: ConversationGeneratorMode,
        conversationContext: String,
        contactName: String
    ): List<String> {
        return try {
            val prompt = buildConversationPrompt(mode, conversationContext, contactName)
            val raw = localLLMGenerate(prompt)
            // Model output is parsed line by line. A single leading "- " and then one "1.", "2."
            // or "3." label are stripped, so "- 1. Hey, quick question" becomes "Hey, quick
            // question". Lines of five characters or fewer are dropped, as are lines echoing the
            // prompt's "Mode:" or "STRICT" headers. At most three lines are kept.
            val results = raw.lines()
                .map { it.trim().removePrefix("- ").removePrefix("1.").removePrefix("2.").removePrefix("3.").trim() }
                .filter { it.isNotBlank() && it.length > 5 && !it.startsWith("Mode:") && !it.startsWith("STRICT") }
                .take(3)
            // Two usable lines are accepted even though the prompt asks for three. Fewer than two
            // falls back to the canned starters, so the caller never gets an empty or single-item
            // list.
            if (results.size >= 2) results else ruleBasedConversation(mode, contactName)
        } catch (e: Exception) {
            Log.w("NLPManager", "Local LLM conversation suggestions failed: ${e.message}")
            ruleBasedConversation(mode, contactName)
        }
    }

    /**
     * AI Conversation Starter Generator
     * Uses the generative model to create fresh conversation starters
     */
    private suspend fun aiGenerateConversation(
        mode: ConversationGeneratorMode,
        conversationContext: String,
        contactName: String
    ): List<String> = withContext(Dispatchers.IO) {
        // Model generation runs on the IO dispatcher so the calling thread is not blocked while it
        // waits for the response.
        try {
            val prompt = buildConversationPrompt(mode, conversationContext, contactName)
            // If the model was never assigned, this throws. The catch below turns that into the
            // rule-based fallback rather than a crash.
            val response = generativeModel!!.generateContent(prompt)
            // A response with no candidates yields an empty string. That gives no usable lines, so
            // the rule-based list is returned.
            val text = response.candidates.firstOrNull()?.text?.trim() ?: ""

            // This parse must stay in step with localLLMConversation so both model paths accept
            // and reject the same output shapes.
            val results = text.lines()
                .map { it.trim().removePrefix("- ").removePrefix("1.").removePrefix("2.").removePrefix("3.").trim() }
                .filter { it.isNotBlank() && it.length > 5 && !it.startsWith("Mode:") && !it.startsWith("STRICT") }
                .take(3)
                
            // Only the first 30 characters of each suggestion are logged, which keeps the log
            // lines short.
            Log.d("NLPManager", "AI Conversation (${mode.displayName}, ${results.size}): ${results.joinToString(" | ") { it.take(30) }}")
            // Same threshold as the local path: two or more parsed lines are used as is, otherwise
            // the canned starters are returned.
            if (results.size >= 2) results else ruleBasedConversation(mode, contactName)
            
        } catch (e: Exception) {
            Log.w("NLPManager", "AI conversation generator failed: ${e.message}")
            ruleBasedConversation(mode, contactName)
        }
    }

    /**
     * Rule-based conversation starters fallback
     */
    private fun ruleBasedConversation(mode: ConversationGeneratorMode, contactName: String): List<String> {
        // "there" keeps the greetings readable when no name is known, e.g. "Hey there!" instead of
        // "Hey !".
        val name = contactName.ifEmpty { "there" }
        return when (mode) {
            ConversationGeneratorMode.ICEBREAKER -> listOf(
                "I have a theory that people who like pineapple on pizza are secretly the most adventurous. Where do you stand, $name?",
                "Okay real question — if you could master any skill overnight, what would it be?",
                "Hot take: the best conversations start with random questions. So what's the last thing that genuinely made you laugh?"
            )
            ConversationGeneratorMode.RELAUNCH -> listOf(
                "Hey $name! I just saw something that instantly made me think of you and now I'm curious how you've been",
                "So random but I was just telling someone about that thing you said and it still cracks me up. How are you doing?",
                "I just tried something new and you were literally the first person I wanted to tell about it. What have you been up to?"
            )
            ConversationGeneratorMode.FLIRTY -> listOf(
                "I was trying to think of something clever to say but honestly you're kind of distracting",
                "Is it weird that talking to you is the highlight of my day? Because I'm not even sorry about it",
                "You have this annoying habit of making me smile at my phone in public and people are starting to notice"
            )
            ConversationGeneratorMode.FRIENDLY -> listOf(
                "Hey $name! I just had the best coffee of my life and it made me wonder — what's your go-to order?",
                "I just discovered this amazing podcast and I feel like you'd love it. Are you into any good ones lately?",
                "Hey! How did that thing you were telling me about go? I've been thinking about it"
            )
        }
    }

    /**
     * Both native resources are closed here. Errors during close are swallowed so shutdown never
     * throws.
     */
    fun cleanup() {
        try {
            languageIdentifier?.close()
            generativeModel?.close()
        } catch (e: Exception) {
            // Ignore cleanup errors
        }
    }

    /**
     * Three-level sentiment label.
     */
    enum class Sentiment { POSITIVE, NEUTRAL, NEGATIVE }

    /**
     * Conversation Generator Modes
     * Used to create conversation starters
     */
    enum class ConversationGeneratorMode(val displayName: String) {
        ICEBREAKER("Icebreaker"),
        RELAUNCH("Relaunch"),
        FLIRTY("Flirty"),
        FRIENDLY("Friendly")
    }

    /**
     * Improvement Styles for message enhancement
     */
    enum class ImprovementStyle(val displayName: String, val category: StyleCategory) {
        FORMAL("Formal", StyleCategory.GENERAL),
        PROFESSIONAL("Professional", StyleCategory.GENERAL),
        PERSUASIVE("Persuasive", StyleCategory.GENERAL),
        CASUAL("Casual", StyleCategory.SOCIAL),
        FRIENDLY("Friendly", StyleCategory.SOCIAL),
        PLAYFUL("Playful", StyleCategory.SOCIAL),
        FLIRTY("Flirty", StyleCategory.DATING),
        SEDUCTIVE("Seductive", StyleCategory.DATING),
        INTRIGUED("Intrigued", StyleCategory.DATING)
    }

    enum class StyleCategory(val displayName: String) {
        GENERAL("General"),
        SOCIAL("Social"),
        DATING("Dating")
    }
}
