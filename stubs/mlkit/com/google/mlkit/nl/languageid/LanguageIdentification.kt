/*
 * Unlike ML Kit Language Identification, which scores text with a trained model over more than a
 * hundred languages, this stub can return only 34 tags besides "und". These are the 11 languages
 * of COMMON_WORDS for Latin script and the 23 named in identify's when branches, so text in any
 * other language comes back as one of these tags or as "und".
 */
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/*
 * STAND-IN for ML Kit Language Identification (com.google.mlkit:language-id), which the Maven
 * registry does not serve. It identifies a text by its letters' scripts and, for Latin-script
 * text, by hits of each language's common words and letters. Only the members the app calls are
 * here.
 */

class LanguageIdentificationOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(threshold: Float) = apply { this.threshold = threshold }
        fun build() = LanguageIdentificationOptions(threshold)
    }
}

object LanguageIdentification {
    @JvmStatic
    fun getClient(options: LanguageIdentificationOptions): LanguageIdentifier = LanguageIdentifier(options)
}

class LanguageIdentifier internal constructor(private val options: LanguageIdentificationOptions) : AutoCloseable {
    companion object {
        const val UNDETERMINED_LANGUAGE_TAG = "und"

        private val executor: Executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "language-id").apply { isDaemon = true }
        }

        private val COMMON_WORDS = mapOf(
            "en" to "the and is are was you that it of to in for with have this not be what my your i we",
            "de" to "der die das und ist nicht ich du sie wir mit ein eine zu auf für von den dem haben sind",
            "fr" to "le la les et est un une des je tu vous nous pas que qui dans pour avec sur ce mais",
            "es" to "el la los las y es un una que de en por para con no se lo como pero muy yo",
            "it" to "il lo la gli le e è un una che di per con non sono mi ti ho come ma anche",
            "pt" to "o a os as e é um uma que de em para com não se eu você muito mas está",
            "nl" to "de het een en is van ik je niet dat met voor op zijn maar ook wat",
            "sv" to "och är att det en ett jag du inte som på med för av har men",
            "pl" to "i w nie na jest to że się z do jak ale co tak jestem",
            "tr" to "ve bir bu da de ne için ile çok ben sen değil mi var",
            "id" to "dan yang di ini itu tidak saya kamu dengan untuk ada akan"
        ).mapValues { it.value.split(" ").toSet() }

        private val LETTERS = mapOf(
            'ß' to "de", 'ä' to "de", 'ö' to "de", 'ü' to "de", 'ñ' to "es", '¿' to "es", '¡' to "es",
            'ç' to "fr", 'è' to "fr", 'ê' to "fr", 'à' to "fr", 'ã' to "pt", 'õ' to "pt", 'å' to "sv",
            'ł' to "pl", 'ś' to "pl", 'ż' to "pl", 'ą' to "pl", 'ę' to "pl", 'ğ' to "tr", 'ş' to "tr", 'ı' to "tr"
        )
    }

    @Volatile
    private var closed = false

    fun identifyLanguage(text: String): Task<String> = Tasks.call(executor) {
        check(!closed) { "LanguageIdentifier is closed" }
        identify(text)
    }

    private fun identify(text: String): String {
        val scripts = HashMap<Character.UnicodeScript, Int>()
        var letters = 0
        text.codePoints().filter { Character.isLetter(it) }.forEach {
            letters++
            val s = Character.UnicodeScript.of(it)
            scripts[s] = (scripts[s] ?: 0) + 1
        }
        if (letters == 0) return UNDETERMINED_LANGUAGE_TAG
        val kana = (scripts[Character.UnicodeScript.HIRAGANA] ?: 0) + (scripts[Character.UnicodeScript.KATAKANA] ?: 0)
        val han = scripts[Character.UnicodeScript.HAN] ?: 0
        if (kana > 0 && (kana + han).toFloat() / letters >= options.confidenceThreshold) return "ja"
        val (script, count) = scripts.maxByOrNull { it.value }!!.toPair()
        if (count.toFloat() / letters < options.confidenceThreshold) return UNDETERMINED_LANGUAGE_TAG
        return when (script) {
            Character.UnicodeScript.LATIN -> latin(text)
            Character.UnicodeScript.CYRILLIC -> when {
                text.any { it in "іїєґІЇЄҐ" } && text.none { it in "ўЎ" } -> "uk"
                text.any { it in "ўЎ" } -> "be"
                text.any { it in "ђћџљњјЂЋЏЉЊЈ" } -> if (text.any { it in "ѓќѕЃЌЅ" }) "mk" else "sr"
                text.any { it in "ъЪ" } && text.none { it in "ыэЫЭ" } -> "bg"
                else -> "ru"
            }
            Character.UnicodeScript.ARABIC -> when {
                text.any { it in "ٹڈڑےں" } -> "ur"
                text.any { it in "پچژگکی" } -> "fa"
                else -> "ar"
            }
            Character.UnicodeScript.HAN -> "zh"
            Character.UnicodeScript.HANGUL -> "ko"
            Character.UnicodeScript.GREEK -> "el"
            Character.UnicodeScript.HEBREW -> "he"
            Character.UnicodeScript.DEVANAGARI -> "hi"
            Character.UnicodeScript.THAI -> "th"
            Character.UnicodeScript.GEORGIAN -> "ka"
            Character.UnicodeScript.ARMENIAN -> "hy"
            Character.UnicodeScript.BENGALI -> "bn"
            Character.UnicodeScript.TAMIL -> "ta"
            Character.UnicodeScript.TELUGU -> "te"
            Character.UnicodeScript.KANNADA -> "kn"
            Character.UnicodeScript.GUJARATI -> "gu"
            else -> UNDETERMINED_LANGUAGE_TAG
        }
    }

    /** Scores each language by its common words and letters; the best must hold the threshold share. */
    private fun latin(text: String): String {
        val scores = HashMap<String, Int>()
        val lower = text.lowercase()
        Regex("\\p{L}+").findAll(lower).forEach { m ->
            COMMON_WORDS.forEach { (lang, words) -> if (m.value in words) scores[lang] = (scores[lang] ?: 0) + 1 }
        }
        lower.forEach { c -> LETTERS[c]?.let { scores[it] = (scores[it] ?: 0) + 1 } }
        val total = scores.values.sum()
        val best = scores.maxByOrNull { it.value } ?: return UNDETERMINED_LANGUAGE_TAG
        return if (best.value.toFloat() / total >= options.confidenceThreshold) best.key else UNDETERMINED_LANGUAGE_TAG
    }

    override fun close() {
        closed = true
    }
}
