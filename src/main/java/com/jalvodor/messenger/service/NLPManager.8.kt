package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.nl.languageid.LanguageIdentifier
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * One instance holds the models for the whole app, so they are created and closed in one place.
 */
@Singleton
class NLPManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * With SupervisorJob, one failing child coroutine does not cancel the rest of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var languageIdentifier: LanguageIdentifier? = null
    
    // On-device generative model used for conversation suggestions
    private var generativeModel: GenerativeModel? = null

    companion object

    /**
     * A flagged word with its character range and its replacement candidates.
     */
    data class SpellSuggestion(
        val range: IntRange,
        val word: String,
        val suggestions: List<String>
    )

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
}
