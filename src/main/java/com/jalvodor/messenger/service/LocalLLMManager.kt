/*
 * Runs on-device text generation from a model file in app storage. The engine is loaded lazily by
 * a synchronized loader, which both readiness checks and generation use; it is cached after the
 * first success and retried on each call after a failure. Generation runs on the default
 * dispatcher under a mutex, builds a tagged chat prompt from the turns, and streams each generated
 * piece into a shared flow before returning the trimmed full reply. A missing or unloadable model
 * gives back an explanatory string instead of throwing.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ondevice.llm.LlmEngine

/**
 * Local LLM manager — runs the app's own downloaded language model on the device, for devices
 * without Gemini Nano.
 *
 * The model lives at files/llm/model.bin. The inference engine is loaded on first use and kept
 * for the app's lifetime; replies are streamed into [streamingText] piece by piece.
 */
@Singleton
class LocalLLMManager @Inject constructor(
    @ApplicationContext private val context: Context
) {
    companion object {
        private const val TAG = "LocalLLMManager"
        private const val MODEL_DIR = "llm"
        private const val MODEL_FILE = "model.bin"
        private const val MAX_TOKENS = 256
    }

    /**
     * The path is fixed when the manager is built; a download must write to exactly this file.
     */
    private val modelFile = File(File(context.filesDir, MODEL_DIR), MODEL_FILE)

    /**
     * The flag starts from the file's presence and is refreshed on every load attempt until an
     * engine is cached.
     */
    private val _isModelDownloaded = MutableStateFlow(modelFile.isFile)
    /** True once the model file is on the device. */
    val isModelDownloaded: StateFlow<Boolean> = _isModelDownloaded.asStateFlow()

    private val _streamingText = MutableStateFlow("")
    /** The reply being generated, growing with each piece; reset when a new reply starts. */
    val streamingText: StateFlow<String> = _streamingText.asStateFlow()

    @Volatile
    private var engine: LlmEngine? = null
    /**
     * Holds the last load failure's message, is cleared on success, and appears in generate's
     * fallback reply.
     */
    private var loadError: String? = null

    /** One generation at a time: the engine holds a single context. */
    private val generationLock = Mutex()

    /**
     * Whether the engine is loaded, loading it when the model is on the device and it is not
     * loaded yet.
     */
    fun isInferenceReady(): Boolean = loadEngine() != null

    @Synchronized
    private fun loadEngine(): LlmEngine? {
        // Once loaded, the engine is returned without checking the file again.
        engine?.let { return it }
        _isModelDownloaded.value = modelFile.isFile
        if (!modelFile.isFile) return null
        return try {
            LlmEngine.load(modelFile).also {
                engine = it
                loadError = null
                Log.d(TAG, "Model loaded: ${modelFile.length()} bytes")
            }
        } catch (e: Exception) {
            // The engine stays null, so the next call tries to load again.
            loadError = e.message
            Log.e(TAG, "Model load failed: ${e.message}")
            null
        }
    }

    /** Answers a single prompt with no conversation history. */
    suspend fun generate(prompt: String): String = generate(prompt, listOf("user" to prompt))

    /**
     * Answers [text] given [history], a list of (role, content) turns with roles "user" and
     * "assistant" whose last turn is the current question. With an empty history the text alone
     * forms the one user turn.
     */
    suspend fun generate(text: String, history: List<Pair<String, String>>): String =
        withContext(Dispatchers.Default) {
            // A second caller suspends here until the current reply is finished.
            generationLock.withLock {
                val llm = loadEngine()
                    ?: return@withLock "Native inference engine not available: " +
                        (loadError ?: "no model at ${modelFile.path}")
                // An empty history makes text the only user turn; otherwise text is not used at
                // all and history must already contain it.
                val turns = history.ifEmpty { listOf("user" to text) }
                val prompt = buildPrompt(turns)
                // Clearing here is what makes observers see each reply start from empty.
                _streamingText.value = ""
                // At most 256 tokens are generated; each piece is appended on the generating
                // thread, so streamingText holds the untrimmed text so far.
                val reply = llm.generate(prompt, MAX_TOKENS) { piece ->
                    _streamingText.value = _streamingText.value + piece
                }
                reply.trim()
            }
        }

    /** Chat template: one tagged block per turn, ending with an open assistant turn. */
    private fun buildPrompt(turns: List<Pair<String, String>>): String = buildString {
        // For example, the single turn ("user", " Hi ") gives "<|user|>\nHi\n" and then the open
        // assistant tag.
        for ((role, content) in turns) {
            append("<|").append(role).append("|>\n").append(content.trim()).append("\n")
        }
        append("<|assistant|>\n")
    }
}
