package ondevice.llm

import java.io.File
import java.io.IOException

/**
 * STAND-IN for the native on-device inference engine that runs the app's local language model.
 * The real engine (a native library loading a downloaded model file) can't be had on this
 * machine; this plain JVM engine lets the app's own LocalLLMManager run unchanged.
 *
 * The "model file" is a UTF-8 text corpus. Loading it builds a bigram table over its words and
 * line breaks (a line break is a token of its own); generation seeds from the prompt's last word
 * that the model knows and emits, token by token, the most frequent continuation not used yet in
 * this answer, until a sentence end that the corpus does not follow with a line break, a blank
 * line, or the token limit.
 */
class LlmEngine private constructor(
    private val next: Map<String, Map<String, Int>>,
    private val firstWord: String
) {
    companion object {
        /** Loads a model file; throws IOException when it is missing or holds no words. */
        fun load(modelFile: File): LlmEngine {
            if (!modelFile.isFile) throw IOException("model file not found: ${modelFile.path}")
            val words = TOKEN.findAll(modelFile.readText().trim()).map { it.value }.toList()
            if (words.size < 2) throw IOException("model file holds no usable text: ${modelFile.path}")
            val next = HashMap<String, HashMap<String, Int>>()
            for (i in 0 until words.size - 1) {
                val row = next.getOrPut(key(words[i])) { HashMap() }
                row[words[i + 1]] = (row[words[i + 1]] ?: 0) + 1
            }
            return LlmEngine(next, words[0])
        }

        /** A word, or a line break ("\n") of the model text. */
        private val TOKEN = Regex("\n|[^\\s]+")

        private fun key(word: String) = if (word == "\n") word else word.lowercase().trim { !it.isLetterOrDigit() }
    }

    @Volatile
    private var closed = false

    /**
     * Generates up to [maxTokens] words for [prompt], calling [onToken] with each piece as it is
     * produced; returns the whole answer.
     */
    fun generate(prompt: String, maxTokens: Int, onToken: (String) -> Unit): String {
        check(!closed) { "engine is closed" }
        val promptWords = prompt.split(Regex("\\s+")).map { key(it) }.filter { it.isNotEmpty() }
        val seed = promptWords.lastOrNull { next.containsKey(it) }
        val out = StringBuilder()
        val used = HashSet<Pair<String, String>>()
        var word = if (seed != null) pick(seed, used) ?: firstWord else firstWord
        var count = 0
        while (count < maxTokens && !closed) {
            val piece = when {
                out.isEmpty() -> word.replaceFirstChar { it.uppercase() }
                word == "\n" || out.endsWith("\n") -> word
                else -> " $word"
            }
            out.append(piece)
            onToken(piece)
            count++
            val following = pick(key(word), used) ?: break
            if (word.last() in ".!?" && count >= 3 && following != "\n") break
            if (word == "\n" && following == "\n") break
            word = following
        }
        return out.toString()
    }

    private fun pick(from: String, used: MutableSet<Pair<String, String>>): String? {
        val row = next[from] ?: return null
        val choice = row.entries
            .filter { (from to it.key) !in used }
            .maxWithOrNull(compareBy<Map.Entry<String, Int>> { it.value }.thenByDescending { it.key })
            ?: return null
        used.add(from to choice.key)
        return choice.key
    }

    fun close() {
        closed = true
    }
}
