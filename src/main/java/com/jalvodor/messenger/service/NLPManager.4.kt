package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.genai.proofreading.ProofreaderOptions
import com.google.mlkit.genai.proofreading.Proofreading
import com.google.mlkit.genai.proofreading.ProofreadingRequest
import com.google.mlkit.genai.rewriting.RewriterOptions
import com.google.mlkit.genai.rewriting.Rewriting
import com.google.mlkit.genai.rewriting.RewritingRequest
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * NLP manager — spelling correction and message rewriting with on-device AI
 * (ML Kit Proofreading / Rewriting, Prompt API), falling back to local rule-based corrections.
 */
@Singleton
class NLPManager(
    private val context: Context,
    private val scope: CoroutineScope
) {
    // ── Generative AI (Prompt API) ─────────────────────────────

    /** Prompt API model — null if unavailable */
    private var generativeModel: GenerativeModel? = null
    /**
     * Only this class can change it. Outside code can read it to decide whether the Prompt-based
     * paths will be tried.
     */
    var isPromptAvailable = false
        private set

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

}
