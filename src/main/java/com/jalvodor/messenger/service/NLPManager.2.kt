package com.jalvodor.messenger.service

import android.util.Log
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

@Singleton
class NLPManager @Inject constructor() {
    companion object {
        private const val TAG = "NLPManager"
    }

    // Capabilities
    private var isRewritingAvailable = false
    private var isProofreadingAvailable = false
    private var isPromptAvailable = false

    // Processing state
    private val _isProcessing = MutableStateFlow(false)
    /**
     * Dispatchers.Default is used so text processing runs off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    enum class StyleCategory(val displayName: String) {
        GENERAL("General"),
        SOCIAL("Social"),
        DATING("Dating")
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

}
