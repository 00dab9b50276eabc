package com.jalvodor.messenger.service

import android.util.Log
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.genai.prompt.GenerativeModel
import com.google.mlkit.nl.translate.TranslateLanguage
import com.google.mlkit.nl.translate.TranslateRemoteModel
import com.google.mlkit.nl.translate.Translation
import com.google.mlkit.nl.translate.TranslatorOptions
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

@Singleton
class NLPManager @Inject constructor() {

    private val modelManager = RemoteModelManager.getInstance()
    /**
     * SupervisorJob keeps one failed child from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob())

    // ─────────────────────────────────────────────────────────────────
    // Generative model
    // ─────────────────────────────────────────────────────────────────
    private var generativeModel: GenerativeModel? = null

    // ─────────────────────────────────────────────────────────────────
    // Translator
    // ─────────────────────────────────────────────────────────────────

    /**
     * Translate a message to the target language by prompting the generative model.
     * Returns null if the model gives no text or the call fails.
     */
    private suspend fun aiTranslateViaPrompt(text: String, targetLanguage: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val targetLangName = languageName(targetLanguage)
                val prompt = "Translate the following text into $targetLangName. " +
                        "Return ONLY the translated text, nothing else:\n$text"

                // Throws NullPointerException while generativeModel is still null; the catch below
                // turns that into a null result just like any model error.
                val response = generativeModel!!.generateContent(prompt)
                // Only the first candidate is used. Trimming strips leading and trailing
                // whitespace around the reply, and a candidate with no text gives null.
                val translated = response.candidates.firstOrNull()?.text?.trim()
                if (translated != null) {
                    Log.d("NLPManager", "AI Translate to $targetLangName: '${text.take(30)}' -> '${translated.take(30)}'")
                }
                translated
            } catch (e: Exception) {
                Log.w("NLPManager", "AI translate via prompt failed: ${e.message}")
                null
            }
        }
    }

    private suspend fun mlKitTranslate(text: String, targetLanguage: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val detectedLang = detectLanguage(text)
                val sourceMlLang = mapToTranslateLanguage(detectedLang)
                val targetMlLang = mapToTranslateLanguage(targetLanguage)

                // Either side lacking an ML Kit code means no translator can be built; null tells
                // the caller no translation was made, rather than handing back the original text.
                if (sourceMlLang == null || targetMlLang == null) {
                    Log.w("NLPManager", "Unsupported language pair: $detectedLang -> $targetLanguage")
                    return@withContext null
                }

                // Detected language already matches the target, so the input comes back unchanged
                // without creating a translator or downloading a model.
                if (sourceMlLang == targetMlLang) return@withContext text

                val options = TranslatorOptions.Builder()
                    .setSourceLanguage(sourceMlLang)
                    .setTargetLanguage(targetMlLang)
                    .build()
                val translator = Translation.getClient(options)
                val conditions = DownloadConditions.Builder().build()
                // Blocks this IO-dispatcher thread until the model is on the device; the first
                // translation for a new language pair can wait on a full download, and Tasks.await
                // rethrows any failure, which the catch turns into null.
                Tasks.await(translator.downloadModelIfNeeded(conditions))
                val result = Tasks.await(translator.translate(text))
                // Skipped when download or translate throws, so the client is only closed on the
                // success path.
                translator.close()
                refreshDownloadedLanguages()
                Log.d("NLPManager", "Translated ($detectedLang->$targetLanguage): '${text.take(30)}' -> '${result.take(30)}'")
                result
            } catch (e: Exception) {
                Log.e("NLPManager", "ML Kit translation failed: ${e.message}")
                null
            }
        }
    }

    /** Map ISO 639-1 language code to ML Kit language code. */
    private fun mapToTranslateLanguage(langCode: String): String? {
        // Only the primary subtag counts, so "pt-BR" and "PT" both become "pt". An empty code
        // stays empty and falls to the else branch.
        val normalized = langCode.lowercase().split("-")[0]
        return when (normalized) {
            "af" -> "af"; "ar" -> "ar"; "be" -> "be"; "bg" -> "bg"
            "bn" -> "bn"; "ca" -> "ca"; "cs" -> "cs"; "cy" -> "cy"
            "da" -> "da"; "de" -> "de"; "el" -> "el"; "en" -> "en"
            "eo" -> "eo"; "es" -> "es"; "et" -> "et"; "fa" -> "fa"
            "fi" -> "fi"; "fr" -> "fr"; "ga" -> "ga"; "gl" -> "gl"
            "gu" -> "gu"; "he" -> "he"; "hi" -> "hi"; "hr" -> "hr"
            "ht" -> "ht"; "hu" -> "hu"; "id" -> "id"; "is" -> "is"
            "it" -> "it"; "ja" -> "ja"; "ka" -> "ka"; "kn" -> "kn"
            "ko" -> "ko"; "lt" -> "lt"; "lv" -> "lv"; "mk" -> "mk"
            "mr" -> "mr"; "ms" -> "ms"; "mt" -> "mt"; "nl" -> "nl"
            "no" -> "no"; "pl" -> "pl"; "pt" -> "pt"; "ro" -> "ro"
            "ru" -> "ru"; "sk" -> "sk"; "sl" -> "sl"; "sq" -> "sq"
            "sv" -> "sv"; "sw" -> "sw"; "ta" -> "ta"; "te" -> "te"
            "th" -> "th"; "tl" -> "tl"; "tr" -> "tr"; "uk" -> "uk"
            "ur" -> "ur"; "vi" -> "vi"; "zh" -> "zh"
            else -> {
                Log.w("NLPManager", "No ML Kit mapping for language: $normalized")
                null
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Proofreader language mapping (for grammar correction)
    // ─────────────────────────────────────────────────────────────────
    private fun mapToProofreaderLanguage(langCode: String): Int {
        // Unknown and empty codes share 0 with "en", so the caller cannot tell an unsupported
        // language from English.
        return when (langCode.lowercase().split("-")[0]) {
            "de" -> 3
            "en" -> 0
            "es" -> 6
            "fr" -> 4
            "it" -> 5
            "ja" -> 1
            "ko" -> 2
            else -> 0
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Rewriter: map improvement styles to OutputType
    // ─────────────────────────────────────────────────────────────────
    private fun mapToRewriterOutputType(style: ImprovementStyle): Int {
        // Several styles share one output type, e.g. FLIRTY, SEDUCTIVE and INTRIGUED all give 6,
        // and FORMAL and PROFESSIONAL both give 5. The when has no else, so a new ImprovementStyle
        // constant will not compile until it is mapped here.
        return when (style) {
            ImprovementStyle.FORMAL -> 5
            ImprovementStyle.CASUAL -> 4
            ImprovementStyle.FLIRTY -> 6
            ImprovementStyle.SEDUCTIVE -> 6
            ImprovementStyle.PLAYFUL -> 2
            ImprovementStyle.PERSUASIVE -> 1
            ImprovementStyle.PROFESSIONAL -> 5
            ImprovementStyle.FRIENDLY -> 4
            ImprovementStyle.INTRIGUED -> 6
        }
    }

    /**
     * Convert a language code to its English name for LLM prompts.
     * E.g. "de" → "German", "en" → "English", "ja" → "Japanese".
     */
    private fun languageName(langCode: String): String {
        // Unlisted codes use the JVM locale's display name, e.g. "sw" gives "Swahili" under an
        // English default locale. Codes the JVM cannot name fall back to "the detected language"
        // so the prompt stays a sentence.
        return when (langCode.lowercase().split("-")[0]) {
            "en" -> "English"; "es" -> "Spanish"; "fr" -> "French"
            "de" -> "German"; "it" -> "Italian"; "pt" -> "Portuguese"
            "ru" -> "Russian"; "ja" -> "Japanese"; "ko" -> "Korean"
            "zh" -> "Chinese"; "ar" -> "Arabic"; "hi" -> "Hindi"
            "nl" -> "Dutch"; "sv" -> "Swedish"; "pl" -> "Polish"
            "tr" -> "Turkish"; "th" -> "Thai"; "vi" -> "Vietnamese"
            "id" -> "Indonesian"; "uk" -> "Ukrainian"; "no" -> "Norwegian"
            "da" -> "Danish"; "fi" -> "Finnish"; "he" -> "Hebrew"
            "fa" -> "Persian"
            else -> Locale(langCode).displayLanguage.ifBlank { "the detected language" }
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // Model Management
    // ─────────────────────────────────────────────────────────────────

    fun getSupportedLanguages(): List<String> {
        // Lists every language ML Kit can translate, including ones whose model is not yet
        // downloaded.
        return TranslateLanguage.getAllLanguages()
    }

    fun downloadLanguageModel(languageCode: String, onComplete: (Boolean) -> Unit = {}) {
        // An unmappable code reports failure through the callback at once, with no model request
        // made.
        val mlLang = mapToTranslateLanguage(languageCode) ?: run {
            onComplete(false)
            return
        }
        val model = TranslateRemoteModel.Builder(mlLang).build()
        val conditions = DownloadConditions.Builder().build()
        // The callbacks run whenever the Task completes, not before this method returns, so
        // callers must not expect onComplete to have fired yet.
        modelManager.download(model, conditions)
            .addOnSuccessListener {
                Log.d("NLPManager", "Downloaded translation model: $languageCode")
                // The cached downloaded-language state is refreshed before onComplete, so the
                // callback sees the new model.
                refreshDownloadedLanguages()
                onComplete(true)
            }
            .addOnFailureListener { e ->
                Log.e("NLPManager", "Failed to download model $languageCode: ${e.message}")
                onComplete(false)
            }
    }

    fun deleteLanguageModel(languageCode: String, onComplete: (Boolean) -> Unit = {}) {
        val mlLang = mapToTranslateLanguage(languageCode) ?: run {
            onComplete(false)
            return
        }
        val model = TranslateRemoteModel.Builder(mlLang).build()
        // Uses the same mapped code as download, so "en-US" deletes the "en" model.
        modelManager.deleteDownloadedModel(model)
            .addOnSuccessListener {
                Log.d("NLPManager", "Deleted translation model: $languageCode")
                refreshDownloadedLanguages()
                onComplete(true)
            }
            .addOnFailureListener { e ->
                Log.e("NLPManager", "Failed to delete model $languageCode: ${e.message}")
                onComplete(false)
            }
    }

}
