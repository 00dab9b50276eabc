/*
 * Holds the state of the AI text actions in one StateFlow and turns user selections into calls on
 * NLPManager. Most setters copy the current NLPUiState with one new field and blank correctedText,
 * so an old result is not shown next to new inputs. Work that calls the manager runs in
 * viewModelScope coroutines: each reads a snapshot of the state first, then writes loading flags
 * and results back. processCurrentAction picks a manager call from selectedAction. Conversation
 * context, set directly or built from messages, feeds improvement, smart replies and suggestion
 * generation.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.NLPManager.ConversationGeneratorMode
import com.jalvodor.messenger.service.NLPManager.ImprovementStyle
import com.jalvodor.messenger.service.NLPManager.StyleCategory
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

// ViewModel for NLP AI Actions
@HiltViewModel
class NLPViewModel @Inject constructor(
    private val nlpManager: NLPManager
) : ViewModel() {

    /**
     * Every update calls copy on the current value. Data classes compare by value, and StateFlow
     * skips a value equal to the current one, so an update that changes no field emits nothing.
     * processCurrentAction bumps resultVersion so the same result text still emits.
     */
    data class NLPUiState(
        val originalText: String = "",
        val correctedText: String = "",
        val resultVersion: Int = 0,  // Bumped each time result changes, even if text is same
        val selectedAction: AIAction = AIAction.CORRECT,
        val selectedStyle: ImprovementStyle = ImprovementStyle.FORMAL,
        val selectedCategory: StyleCategory = StyleCategory.GENERAL,
        val isLoading: Boolean = false,
        val detectedLanguage: String = "",
        val isOnDeviceModelAvailable: Boolean = false,
        val selectedTranslationTarget: TranslationTarget? = null,
        val askQuestion: String = "",
        // True when rule-based fallback was used instead of the on-device AI model
        val isRuleBased: Boolean = true,
        // Recent conversation context for AI features
        val conversationContext: String = "",
        // Smart reply suggestions based on conversation context
        val smartReplies: List<String> = emptyList(),
        // Conversation generator state
        val conversationSuggestions: List<String> = emptyList(),
        val selectedGeneratorMode: ConversationGeneratorMode = ConversationGeneratorMode.ICEBREAKER,
        // Tone suggestion for last message
        val suggestedTone: ImprovementStyle? = null
    )

    /**
     * Each constant has its own branch in processCurrentAction. GENERATE only echoes originalText
     * there; its suggestions come from generateConversationSuggestions.
     */
    enum class AIAction(val displayName: String) {
        CORRECT("Correct"),
        IMPROVE("Improve"),
        TRANSLATE("Translate"),
        TONE("Tone"),
        ASK("Ask AI"),
        GENERATE("Generate")
    }

    /**
     * Only code is passed to NLPManager, in the TRANSLATE branch, where a null selection falls
     * back to "en".
     */
    data class TranslationTarget(val code: String, val name: String)

    /** Translation target languages. */
    companion object {
        /** Maximum characters of conversation context included in an AI request. */
        private const val MAX_CONTEXT_CHARS = 800

        /**
         * Twelve fixed targets, public so the UI can list them.
         */
        val TRANSLATION_TARGETS = listOf(
            TranslationTarget("en", "English"),
            TranslationTarget("fr", "French"),
            TranslationTarget("de", "German"),
            TranslationTarget("es", "Spanish"),
            TranslationTarget("it", "Italian"),
            TranslationTarget("pt", "Portuguese"),
            TranslationTarget("ru", "Russian"),
            TranslationTarget("zh", "Chinese"),
            TranslationTarget("ja", "Japanese"),
            TranslationTarget("ar", "Arabic"),
            TranslationTarget("hi", "Hindi"),
            TranslationTarget("ko", "Korean")
        )
    }

    /**
     * Private mutable source; callers get only the read-only uiState view below.
     */
    private val _uiState = MutableStateFlow(NLPUiState())
    val uiState: StateFlow<NLPUiState> = _uiState.asStateFlow()

    init {
        // Observe model availability
        viewModelScope.launch {
            // The collection runs until viewModelScope is cancelled and changes only the
            // availability field. isRuleBased keeps its own default of true until an action sets
            // it.
            nlpManager.isOnDeviceModelAvailable.collect { isAvailable ->
                _uiState.value = _uiState.value.copy(isOnDeviceModelAvailable = isAvailable)
            }
        }
    }

    fun setOriginalText(text: String) {
        // A new input makes any earlier result stale, so correctedText is blanked at once.
        _uiState.value = _uiState.value.copy(originalText = text, correctedText = "")
        // Detect language
        viewModelScope.launch {
            // detectedLanguage keeps its previous value until this detection returns.
            val language = nlpManager.detectLanguage(text)
            _uiState.value = _uiState.value.copy(detectedLanguage = language)
        }
    }

    /**
     * Clears both kinds of output, because a result from one action would be misleading under
     * another.
     */
    fun selectAction(action: AIAction) {
        _uiState.value = _uiState.value.copy(
            selectedAction = action,
            correctedText = "",  // Clear old result
            conversationSuggestions = emptyList()  // Clear suggestions when switching actions
        )
    }

    fun selectStyle(style: ImprovementStyle) {
        // The old result belongs to the previous style, so it is blanked.
        _uiState.value = _uiState.value.copy(selectedStyle = style, correctedText = "")
    }

    fun selectCategory(category: StyleCategory) {
        _uiState.value = _uiState.value.copy(selectedCategory = category, correctedText = "")
        // Auto-select first style in the new category
        val firstStyle = ImprovementStyle.entries.first { it.category == category }
        // selectStyle writes the state a second time and blanks correctedText again, so this call
        // emits twice.
        selectStyle(firstStyle)
    }

    fun selectGeneratorMode(mode: ConversationGeneratorMode) {
        // correctedText is left as it is; only the suggestion list depends on the mode.
        _uiState.value = _uiState.value.copy(
            selectedGeneratorMode = mode,
            conversationSuggestions = emptyList()  // Clear suggestions when switching modes
        )
    }

    fun selectTranslationTarget(target: TranslationTarget) {
        _uiState.value = _uiState.value.copy(selectedTranslationTarget = target, correctedText = "")
    }

    fun setAskQuestion(question: String) {
        _uiState.value = _uiState.value.copy(askQuestion = question)
    }

    /**
     * Inject conversation context (recent messages) for AI features.
     */
    fun setConversationContext(context: String) {
        _uiState.value = _uiState.value.copy(conversationContext = context)
    }

    /**
     * Build conversation context from raw (isMine, content) pairs.
     * Takes the last 5 messages and formats them as "You: ..." / "Them: ...".
     * Also updates _uiState.conversationContext.
     */
    fun buildConversationContext(messages: List<Pair<Boolean, String>>): String {
        // Only the last five messages are formatted, kept oldest first.
        val recent = messages.takeLast(5)
        val sb = StringBuilder()
        for ((isMine, content) in recent) {
            val prefix = if (isMine) "You" else "Them"
            val line = "$prefix: $content"
            // The +1 counts the newline, even for the first line, which has none. Example: 790
            // chars plus "You: hi" (7) gives 798, so it is appended; a next line of 5 gives 804 >
            // 800, and the loop stops. Later lines are dropped even if shorter, and a first line
            // over 799 chars leaves the context empty.
            if (sb.length + line.length + 1 > MAX_CONTEXT_CHARS) break
            if (sb.isNotEmpty()) sb.append("\n")
            sb.append(line)
        }
        val context = sb.toString()
        // Stored as well as returned, so later AI calls use this context without the caller
        // passing it back.
        _uiState.value = _uiState.value.copy(conversationContext = context)
        return context
    }

    /**
     * Generate smart reply suggestions based on the last message and conversation context.
     */
    fun generateSmartReplies(lastMessage: String) {
        // The context is read before launching, so the request uses the context as it was at call
        // time.
        val context = _uiState.value.conversationContext
        viewModelScope.launch {
            try {
                val replies = nlpManager.generateSmartReplies(lastMessage, context)
                _uiState.value = _uiState.value.copy(smartReplies = replies)
            } catch (e: Exception) {
                // On failure the list is emptied rather than left showing replies for an earlier
                // message.
                _uiState.value = _uiState.value.copy(smartReplies = emptyList())
            }
        }
    }

    fun clearSmartReplies() {
        _uiState.value = _uiState.value.copy(smartReplies = emptyList())
    }

    /**
     * Generate conversation suggestions (icebreakers, follow-up questions, etc.)
     */
    fun generateConversationSuggestions(contactName: String = "") {
        // All inputs come from one snapshot. Changes made while the request runs do not affect it,
        // and isRuleBased is taken from this snapshot's availability.
        val state = _uiState.value
        val mode = state.selectedGeneratorMode
        val context = state.conversationContext

        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)
            try {
                val suggestions = nlpManager.generateConversationSuggestions(mode, context, contactName)
                _uiState.value = _uiState.value.copy(
                    conversationSuggestions = suggestions,
                    isLoading = false,
                    // Rule-based whenever the on-device model is unavailable
                    isRuleBased = !state.isOnDeviceModelAvailable
                )
            } catch (e: Exception) {
                // isRuleBased is left unchanged on failure.
                _uiState.value = _uiState.value.copy(
                    conversationSuggestions = emptyList(),
                    isLoading = false
                )
            }
        }
    }

    /**
     * Suggest tone for the last message (for TONE action).
     */
    fun suggestToneForLastMessage(message: String) {
        // Runs on the caller's thread, not in a coroutine, and stores the result directly.
        val suggestedTone = nlpManager.suggestTone(message)
        _uiState.value = _uiState.value.copy(suggestedTone = suggestedTone)
    }

    fun processCurrentAction() {
        // The request uses this snapshot only; edits made during loading show up on the next call.
        val state = _uiState.value
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true)

            try {
                // result may be null, which the copy below treats as "keep originalText".
                val result = when (state.selectedAction) {
                    AIAction.CORRECT -> nlpManager.processCorrection(state.originalText)
                    AIAction.IMPROVE -> nlpManager.processImprovement(
                        state.originalText, state.selectedStyle, state.conversationContext
                    )
                    AIAction.TRANSLATE -> {
                        val targetLang = state.selectedTranslationTarget?.code ?: "en"
                        // A null translation falls back to the untouched input.
                        nlpManager.processTranslation(state.originalText, targetLang)
                            ?: state.originalText
                    }
                    // Same call as IMPROVE; the two differ only in which selectedStyle the user
                    // picked.
                    AIAction.TONE -> nlpManager.processImprovement(
                        state.originalText, state.selectedStyle, state.conversationContext
                    )
                    // A null answer becomes a fixed message instead of the input text.
                    AIAction.ASK -> nlpManager.processAskAI(state.askQuestion) ?: "AI not available"
                    AIAction.GENERATE -> state.originalText
                }

                // resultVersion is incremented from the current state, not the snapshot, so each
                // successful run adds exactly one.
                _uiState.value = _uiState.value.copy(
                    correctedText = result ?: state.originalText,
                    resultVersion = _uiState.value.resultVersion + 1,
                    isLoading = false,
                    // Translation results are never flagged as rule-based.
                    isRuleBased = !state.isOnDeviceModelAvailable &&
                        state.selectedAction != AIAction.TRANSLATE
                )
            } catch (e: Exception) {
                // On failure the input is shown as the result, resultVersion is not bumped and
                // isRuleBased is left as it was.
                _uiState.value = _uiState.value.copy(
                    correctedText = state.originalText,
                    isLoading = false
                )
            }
        }
    }

    /**
     * Returns the current correctedText, which is empty right after any setter that blanks it.
     */
    fun getResult(): String = _uiState.value.correctedText
}
