package com.jalvodor.messenger.service

import android.util.Log
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Singleton
class NLPManager(private val scope: CoroutineScope) {

    private var isPromptAvailable = false

    private val _isProcessing = MutableStateFlow(false)

    /**
     * Translate text into the given target language.
     * Uses AI Prompt first, then the local LLM, ML Kit as the last fallback.
     */
    suspend fun processTranslation(text: String, targetLanguage: String): String =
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
    suspend fun processTranslateReceived(text: String): String =
        withContext(Dispatchers.Default) {
            _isProcessing.value = true
            try {
                // The device locale is read on every call, so a locale change applies to the next
                // message.
                val deviceLang = java.util.Locale.getDefault().language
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
}
