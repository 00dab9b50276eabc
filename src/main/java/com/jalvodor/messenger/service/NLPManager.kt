package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.genai.common.FeatureStatus
import com.google.mlkit.genai.prompt.Generation
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.rewriting.RewriterOptions
import com.google.mlkit.genai.rewriting.Rewriting
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentifier
import com.google.mlkit.nl.translate.TranslateRemoteModel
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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════
//  NATURAL LANGUAGE PROCESSING MANAGER
//  ML Kit: Language ID • Translation models
//  ML Kit GenAI: Prompt • Proofreading • Rewriting (Gemini Nano)
// ═══════════════════════════════════════════════

@Singleton
class NLPManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val localLLMManager: LocalLLMManager
) {
    companion object {
        private const val TAG = "NLPManager"
    }

    // ML Kit GenAI clients
    private var generativeModel: GenerativeModel? = null

    private var isPromptAvailable = false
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

    private val _isProcessing = MutableStateFlow(false)
    val isProcessing: StateFlow<Boolean> = _isProcessing.asStateFlow()

    // GenAI availability
    private val _isOnDeviceModelAvailable = MutableStateFlow(false)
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
        "hadn't" to "had not", "couldn't" to "could not", "wouldn't" to "would not", "shouldn't" to "should not"
    )

    /**
     * Keys are case-sensitive and mostly multi-word, unlike the lowercase single-token keys of
     * contractionsToFormal.
     */
    private val formalToCasual = mapOf(
        "I am" to "I'm", "I have" to "I've", "I will" to "I'll", "I would" to "I'd",
        "you are" to "you're", "you have" to "you've", "you will" to "you'll",
        "cannot" to "can't", "will not" to "won't", "do not" to "don't", "does not" to "doesn't",
        "did not" to "didn't", "is not" to "isn't", "are not" to "aren't", "was not" to "wasn't"
    )

    init {
        debugLog("🚀 NLPManager init starting...")
        try {
            // If the client cannot be created the identifier stays null, and init still goes on to
            // the GenAI and translation checks.
            languageIdentifier = LanguageIdentification.getClient()
            debugLog("✅ ML Kit Language Identifier initialized")
        } catch (e: Exception) {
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
                        .setOutputType(5) // REPHRASE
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
                downloadFlow.collect { event ->
                    debugLog("⬇️ Gemini Nano download event: $event")
                }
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

}
