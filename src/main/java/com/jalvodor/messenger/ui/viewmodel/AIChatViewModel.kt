/*
 * Keeps a list of AI chats, the selected chat and its messages as StateFlows for the UI, and saves
 * the whole list as JSON in shared preferences after each change. Sending a message appends the
 * user turn at once. An IO coroutine then asks either nlpManager's on-device model or the local
 * LLM for a reply, and appends that reply, or a friendly error text, to the chat the message was
 * sent from. A separate in-memory list of up to 10 question/answer pairs follows the selected
 * chat: selectChat rebuilds it, new or cleared chats reset it, and it feeds the prompt history.
 * Chats load once in init, and AIChat objects are edited in place and then written back as a new
 * list.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.NLPManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Hilt supplies the application context used for shared preferences and the two managers;
 * localLLMManager is public, unlike nlpManager.
 */
@HiltViewModel
class AIChatViewModel @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val nlpManager: NLPManager,
    val localLLMManager: LocalLLMManager
) : ViewModel() {

    /**
     * title, messages and lastActivity are changed in place through updateChatMessages; id and
     * createdAt stay as set at creation.
     */
    data class AIChat(
        val id: String = java.util.UUID.randomUUID().toString(),
        var title: String = "New Chat",
        var messages: MutableList<ChatMessage> = mutableListOf(),
        val createdAt: Long = System.currentTimeMillis(),
        var lastActivity: Long = System.currentTimeMillis()
    ) {
        /**
         * Recomputed on every read using integer division, so 150,000 ms gives "2m ago" and
         * 7,200,000 ms gives "2h ago"; a week or older shows month and day in the default locale.
         */
        val lastActivityFormatted: String get() {
            val now = System.currentTimeMillis()
            val diff = now - lastActivity
            return when {
                diff < 60_000 -> "just now"
                diff < 3_600_000 -> "${diff / 60_000}m ago"
                diff < 86_400_000 -> "${diff / 3_600_000}h ago"
                diff < 604_800_000 -> "${diff / 86_400_000}d ago"
                else -> java.text.SimpleDateFormat("MMM d", java.util.Locale.getDefault()).format(java.util.Date(lastActivity))
            }
        }
    }

    data class ChatMessage(
        val id: String = java.util.UUID.randomUUID().toString(),
        val content: String,
        val isUser: Boolean,
        val timestamp: Long = System.currentTimeMillis()
    ) {
        /**
         * Formatted on every read as 24-hour hours and minutes in the device's default locale.
         */
        val timeFormatted: String
            get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(timestamp))
    }

    /**
     * The list order is newest-created first, because createNewChat puts each new chat at index 0.
     */
    private val _chats = MutableStateFlow<List<AIChat>>(emptyList())
    val chats: StateFlow<List<AIChat>> = _chats.asStateFlow()

    private val _activeChatId = MutableStateFlow<String?>(null)
    val activeChatId: StateFlow<String?> = _activeChatId.asStateFlow()

    /**
     * _messages and _activeChat mirror the active chat; updateChatMessages refreshes them only
     * when the chat it changed is the active one.
     */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages.asStateFlow()

    private val _activeChat = MutableStateFlow<AIChat?>(null)
    val activeChat: StateFlow<AIChat?> = _activeChat.asStateFlow()

    private val _inputText = MutableStateFlow("")
    val inputText: StateFlow<String> = _inputText.asStateFlow()

    private val _isGenerating = MutableStateFlow(false)
    val isGenerating: StateFlow<Boolean> = _isGenerating.asStateFlow()

    /**
     * Passed straight through from localLLMManager; this class never writes to it.
     */
    val streamingText: StateFlow<String> = localLLMManager.streamingText

    /**
     * True when either backend can answer; false is only the starting value before the combined
     * flow first emits.
     */
    val isAvailable: StateFlow<Boolean> = combine(
        nlpManager.isOnDeviceModelAvailable,
        localLLMManager.isModelDownloaded
    ) { gemini, local -> gemini || local }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val isGeminiAvailable: StateFlow<Boolean> = nlpManager.isOnDeviceModelAvailable

    /**
     * The next sendMessage uses this and then resets it to null, so an attachment applies to one
     * question only.
     */
    private var pendingAttachmentContext: String? = null

    /**
     * Holds (user text, assistant reply) pairs for the active chat only, capped at 10 with the
     * oldest dropped first.
     */
    private val conversationHistory = mutableListOf<Pair<String, String>>()
    private val gson = Gson()

    companion object {
        private const val STORAGE_KEY = "oshi_ai_chats_v1"
        private const val TAG = "AIChatViewModel"
    }

    init {
        // Loads before anything can read chats; no chat is selected until selectChat,
        // createNewChat or sendMessage picks one.
        loadChats()
    }

    fun updateInput(text: String) {
        _inputText.value = text
    }

    /**
     * The new chat becomes active with empty messages and history, and is saved at once.
     */
    fun createNewChat() {
        val newChat = AIChat()
        _chats.value = listOf(newChat) + _chats.value
        _activeChatId.value = newChat.id
        _activeChat.value = newChat
        _messages.value = emptyList()
        conversationHistory.clear()
        saveChats()
    }

    fun selectChat(chatId: String) {
        _activeChatId.value = chatId
        val chat = _chats.value.find { it.id == chatId } ?: return
        _activeChat.value = chat
        _messages.value = chat.messages.toList()
        conversationHistory.clear()
        // Rebuild user/assistant pairs from the stored messages
        val msgs = chat.messages
        var i = 0
        // Stopping at size - 1 means the last message can't start a pair, and an empty list runs
        // no steps. For [user, user, reply, reply], i=0 is skipped, i=1 pairs with i=2, and i=3
        // ends the loop.
        while (i < msgs.size - 1) {
            if (msgs[i].isUser && !msgs[i + 1].isUser) {
                conversationHistory.add(Pair(msgs[i].content, msgs[i + 1].content))
                i += 2
            } else {
                i++
            }
        }
        // Trims to the last 10 pairs to match the cap that sendMessage keeps.
        while (conversationHistory.size > 10) conversationHistory.removeAt(0)
    }

    fun deleteChat(chatId: String) {
        _chats.value = _chats.value.filter { it.id != chatId }
        // The selection is cleared only when the deleted chat is the active one.
        if (_activeChatId.value == chatId) {
            _activeChatId.value = null
            _activeChat.value = null
            _messages.value = emptyList()
        }
        saveChats()
    }

    /**
     * Clears only the selection; chats stay stored, and the next selectChat rebuilds the history.
     */
    fun goBackToChatList() {
        _activeChatId.value = null
        _activeChat.value = null
        _messages.value = emptyList()
    }

    fun setAttachmentContext(context: String?) {
        pendingAttachmentContext = context
    }

    fun sendMessage() {
        val text = _inputText.value.trim()
        // Blank input, or a reply still in progress, ignores the call, so only one generation runs
        // at a time.
        if (text.isBlank() || _isGenerating.value) return

        // With nothing selected, the message goes to the first chat in the list, or to a new chat
        // when the list is empty.
        if (_activeChatId.value == null) {
            if (_chats.value.isNotEmpty()) {
                selectChat(_chats.value.first().id)
            } else {
                createNewChat()
            }
        }
        // Captured here so the reply is added to this chat even if the user switches chats while
        // it is being generated.
        val chatId = _activeChatId.value ?: return

        val userMsg = ChatMessage(content = text, isUser = true)
        updateChatMessages(chatId) { chat ->
            chat.messages.add(userMsg)
            chat.lastActivity = System.currentTimeMillis()
            // Only the first user message sets the title: a 50-character text becomes its first 40
            // characters plus "...", while exactly 40 characters stays as is.
            if (chat.messages.count { it.isUser } == 1) {
                chat.title = text.take(40) + if (text.length > 40) "..." else ""
            }
        }
        _inputText.value = ""
        _isGenerating.value = true
        // Saved before generating, so the user's message persists even if the reply fails.
        saveChats()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val effectiveText = if (pendingAttachmentContext != null) {
                    "The user attached a document. Here is the extracted content:\n\n${pendingAttachmentContext}\n\nUser's question: $text"
                } else text
                pendingAttachmentContext = null

                // Runs on Main because conversationHistory is changed on the main thread
                // elsewhere.
                val contextPrompt = withContext(Dispatchers.Main) { buildContextPrompt(effectiveText) }

                // The on-device nlpManager model is tried first, then the local model if it is
                // downloaded and ready; otherwise nlpManager is called again with a different
                // fallback text.
                val response: String = when {
                    nlpManager.isOnDeviceModelAvailable.value -> {
                        nlpManager.processAskAI(contextPrompt)?.takeIf { it.isNotBlank() }
                            ?: "I couldn't generate a response. Please try rephrasing."
                    }
                    localLLMManager.isModelDownloaded.value && localLLMManager.isInferenceReady() -> {
                        // The local model gets the question with any attachment text, not
                        // contextPrompt, with up to 10 past pairs as alternating user/assistant
                        // turns and the current question as the final user turn.
                        val history = withContext(Dispatchers.Main) {
                            conversationHistory.takeLast(10).flatMap { (u, a) ->
                                listOf("user" to u, "assistant" to a)
                            }
                        } +
                            listOf("user" to effectiveText)
                        localLLMManager.generate(effectiveText, history)
                    }
                    else -> {
                        nlpManager.processAskAI(contextPrompt)?.takeIf { it.isNotBlank() }
                            ?: "I'm currently using basic language rules. For better AI responses, please use a device with Gemini Nano support or wait for the next update."
                    }
                }

                val aiMsg = ChatMessage(content = response, isUser = false)
                withContext(Dispatchers.Main) {
                    // History is updated only while this chat is still active, because the history
                    // belongs to the active chat; the reply itself is still added to chatId.
                    if (chatId == _activeChatId.value) {
                        conversationHistory.add(Pair(text, response))
                        while (conversationHistory.size > 10) conversationHistory.removeAt(0)
                    }
                    updateChatMessages(chatId) { chat ->
                        chat.messages.add(aiMsg)
                        chat.lastActivity = System.currentTimeMillis()
                    }
                    _isGenerating.value = false
                }
            } catch (e: Exception) {
                Log.e(TAG, "AI response failed: ${e.message}")
                // Checked in order with case-insensitive substring matching, so "model out of
                // memory" gets the model text. A null message falls through to the generic text.
                val friendlyMessage = when {
                    e.message?.contains("model", true) == true ->
                        "The AI model is not ready yet. Please check that Gemini Nano is enabled in Settings > Google > AI settings, then try again."
                    e.message?.contains("download", true) == true ->
                        "The AI model is not ready yet. Please check that Gemini Nano is enabled in Settings > Google > AI settings, then try again."
                    e.message?.contains("memory", true) == true ->
                        "Not enough memory to run the AI model. Try closing other apps and try again."
                    e.message?.contains("resource", true) == true ->
                        "Not enough memory to run the AI model. Try closing other apps and try again."
                    e.message?.contains("timeout", true) == true ->
                        "The response took too long. Please try a shorter or simpler question."
                    else ->
                        "Something went wrong. Please try rephrasing your question or restart the app."
                }
                val errorMsg = ChatMessage(content = friendlyMessage, isUser = false)
                withContext(Dispatchers.Main) {
                    updateChatMessages(chatId) { chat ->
                        chat.messages.add(errorMsg)
                    }
                    _isGenerating.value = false
                }
            }
            // Runs after both success and failure, saving whatever _chats holds at that moment.
            saveChats()
        }
    }

    /**
     * An unknown id changes nothing. Otherwise the action edits the chat object in place, the list
     * is copied and reassigned, and the active chat's messages are published as a snapshot copy.
     */
    private fun updateChatMessages(chatId: String, action: (AIChat) -> Unit) {
        val updated = _chats.value.toMutableList()
        val index = updated.indexOfFirst { it.id == chatId }
        if (index >= 0) {
            val chat = updated[index]
            action(chat)
            updated[index] = chat
            _chats.value = updated.toList()

            if (chatId == _activeChatId.value) {
                _messages.value = chat.messages.toList()
                _activeChat.value = chat
            }
        }
    }

    private fun moveChatToTop(chatId: String) {
        val updated = _chats.value.toMutableList()
        val index = updated.indexOfFirst { it.id == chatId }
        if (index > 0) {
            val chat = updated.removeAt(index)
            updated.add(0, chat)
            _chats.value = updated.toList()
        }
    }

    /**
     * With empty history the question is returned unchanged. Otherwise the last 5 pairs are
     * listed, each question cut to 200 and each answer to 300 characters, then a blank line and
     * the question; only the nlpManager paths use this.
     */
    private fun buildContextPrompt(currentQuestion: String): String {
        if (conversationHistory.isEmpty()) return currentQuestion

        return buildString {
            appendLine("Previous conversation for context:")
            conversationHistory.takeLast(5).forEach { (q, a) ->
                appendLine("User: ${q.take(200)}")
                appendLine("Assistant: ${a.take(300)}")
            }
            appendLine()
            appendLine("Now answer this: $currentQuestion")
        }
    }

    fun clearChat() {
        // Does nothing without a selection; otherwise it empties the active chat's messages,
        // resets its title and clears the history.
        val chatId = _activeChatId.value ?: return
        updateChatMessages(chatId) { chat ->
            chat.messages.clear()
            chat.title = "New Chat"
        }
        conversationHistory.clear()
        saveChats()
    }

    /**
     * Serializes the whole chat list each time; apply() writes in the background, and failures are
     * only logged.
     */
    private fun saveChats() {
        try {
            val prefs = appContext.getSharedPreferences("oshi_ai", Context.MODE_PRIVATE)
            val json = gson.toJson(_chats.value)
            prefs.edit().putString(STORAGE_KEY, json).apply()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save chats: ${e.message}")
        }
    }

    private fun loadChats() {
        try {
            val prefs = appContext.getSharedPreferences("oshi_ai", Context.MODE_PRIVATE)
            // A missing key returns early and leaves the list empty.
            val json = prefs.getString(STORAGE_KEY, null) ?: return
            // The TypeToken keeps the generic element type, so Gson builds AIChat objects rather
            // than untyped maps; a parse failure is logged and the list stays empty.
            val type = object : TypeToken<List<AIChat>>() {}.type
            val loaded: List<AIChat> = gson.fromJson(json, type)
            _chats.value = loaded
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load chats: ${e.message}")
        }
    }
}
