package com.jalvodor.messenger.service

import android.util.Log
import com.google.mlkit.genai.prompt.GenerativeModel
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/**
 * One shared instance holds the model handle and state flows, so every caller sees the same
 * availability and processing state.
 */
@Singleton
class NLPManager @Inject constructor(
    private val scope: CoroutineScope
) {

    // ===== ML Kit Prompt API =====
    private var generativeModel: GenerativeModel? = null
    private var isPromptAvailable: Boolean = false

    private val _detectedLanguage = MutableStateFlow("en")
    private val _isProcessing = MutableStateFlow(false)

    enum class ConversationGeneratorMode(val displayName: String) {
        ICEBREAKER("Icebreaker"),
        RELAUNCH("Relaunch"),
        FLIRTY("Flirty"),
        FRIENDLY("Friendly")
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
    private fun ruleBasedSmartReplies(message: String): List<String> {
        // Only the primary subtag is matched, so "de-AT" and "DE" both select the German list; any
        // unlisted code falls to English.
        val lang = _detectedLanguage.value.lowercase().split("-").first()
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

}
