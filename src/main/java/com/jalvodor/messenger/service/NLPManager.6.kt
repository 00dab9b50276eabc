package com.jalvodor.messenger.service

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.languageid.LanguageIdentification
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions
import com.google.mlkit.nl.languageid.LanguageIdentifier
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

@Singleton
class NLPManager @Inject constructor() {
    companion object {
        private const val TAG = "NLPManager"
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others started in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // ML Kit Language Identifier
    private var languageIdentifier: LanguageIdentifier? = try {
        LanguageIdentification.getClient(
            LanguageIdentificationOptions.Builder()
                .setConfidenceThreshold(0.5f)
                .build()
        )
    } catch (e: Exception) {
        // If client creation throws, languageIdentifier stays null and every detection falls back
        // to "und" instead of failing construction of this singleton.
        Log.w(TAG, "ML Kit not available: ${e.message}")
        null
    }

    // Whether the AI prompt API can be used for smart replies
    private var isPromptAvailable = false

    // State
    private val _detectedLanguage = MutableStateFlow("en")
    private val _isProcessing = MutableStateFlow(false)

    // Contractions expanded by the formal style
    private val contractionsToFormal = mapOf(
        "don't" to "do not", "doesn't" to "does not", "didn't" to "did not",
        "can't" to "cannot", "won't" to "will not", "wouldn't" to "would not",
        "couldn't" to "could not", "shouldn't" to "should not",
        "i'm" to "I am", "i've" to "I have", "i'll" to "I will", "i'd" to "I would",
        "they're" to "they are", "we're" to "we are", "you're" to "you are",
        "it's" to "it is", "that's" to "that is", "what's" to "what is",
        "let's" to "let us", "there's" to "there is"
    )

    // Formal phrases contracted by the casual style
    private val formalToCasual = mapOf(
        "I am" to "I'm",
        "do not" to "don't",
        "does not" to "doesn't",
        "did not" to "didn't",
        "cannot" to "can't",
        "will not" to "won't",
        "would not" to "wouldn't",
        "could not" to "couldn't",
        "should not" to "shouldn't",
        "is not" to "isn't",
        "are not" to "aren't",
        "was not" to "wasn't",
        "were not" to "weren't",
        "have not" to "haven't",
        "has not" to "hasn't",
        "had not" to "hadn't"
    )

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

    enum class Sentiment {
        POSITIVE, NEUTRAL, NEGATIVE
    }
}
