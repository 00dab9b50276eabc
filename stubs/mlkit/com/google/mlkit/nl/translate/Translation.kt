/*
 * ML Kit Translation runs a neural model for each language, but here each letter run is looked up
 * on its own against a glossary of 29 English words. Word order and grammar stay as written, and
 * any word outside the glossary is kept. Only German, French, Spanish, Italian and Portuguese have
 * glossaries that can be downloaded.
 */
package com.google.mlkit.nl.translate

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.google.firebase.components.Dependency
import com.google.mlkit.common.model.DownloadConditions
import com.google.mlkit.common.model.RemoteModel
import com.google.mlkit.common.model.RemoteModelManager
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.common.sdkinternal.ModelType
import com.google.mlkit.common.sdkinternal.model.BaseModel
import com.google.mlkit.common.sdkinternal.model.RemoteModelManagerInterface
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/*
 * STAND-IN for ML Kit Translation (com.google.mlkit:translate), which the Maven registry does not
 * serve. A language "model" is a word glossary to and from English, written to
 * files/mlkit_translate/<code>.txt when it is downloaded; a translation goes word by word through
 * English and keeps words the glossaries don't hold. TranslateRegistrar joins the model type to
 * ML Kit's RemoteModelManager (from the real com.google.mlkit:common). Only the members the app
 * calls are here.
 */

object TranslateLanguage {
    private val ALL = listOf(
        "af", "ar", "be", "bg", "bn", "ca", "cs", "cy", "da", "de", "el", "en", "eo", "es", "et", "fa",
        "fi", "fr", "ga", "gl", "gu", "he", "hi", "hr", "ht", "hu", "id", "is", "it", "ja", "ka", "kn",
        "ko", "lt", "lv", "mk", "mr", "ms", "mt", "nl", "no", "pl", "pt", "ro", "ru", "sk", "sl", "sq",
        "sv", "sw", "ta", "te", "th", "tl", "tr", "uk", "ur", "vi", "zh"
    )

    @JvmStatic
    fun getAllLanguages(): List<String> = ALL
}

class TranslateRemoteModel private constructor(val language: String) :
    RemoteModel(null, BaseModel.TRANSLATE, ModelType.TRANSLATE) {
    class Builder(private val language: String) {
        fun build() = TranslateRemoteModel(language)
    }

    override fun equals(other: Any?) = other is TranslateRemoteModel && other.language == language

    override fun hashCode() = language.hashCode()
}

class TranslatorOptions private constructor(val sourceLanguage: String, val targetLanguage: String) {
    class Builder {
        private var source = "en"
        private var target = "en"
        fun setSourceLanguage(language: String) = apply { source = language }
        fun setTargetLanguage(language: String) = apply { target = language }
        fun build() = TranslatorOptions(source, target)
    }
}

object Translation {
    @JvmStatic
    fun getClient(options: TranslatorOptions): Translator = Translator(options)
}

class Translator internal constructor(private val options: TranslatorOptions) : AutoCloseable {
    private val manager = RemoteModelManager.getInstance()

    /** Its own thread: a download waits here on the store's thread. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "translator").apply { isDaemon = true }
    }

    /** Downloads the glossaries of both languages that are not on the device yet. */
    fun downloadModelIfNeeded(conditions: DownloadConditions): Task<Void> = Tasks.call(executor) {
        listOf(options.sourceLanguage, options.targetLanguage).filter { it != "en" }.forEach {
            Tasks.await(manager.download(TranslateRemoteModel.Builder(it).build(), conditions))
        }
        null
    }

    fun translate(text: String): Task<String> = Tasks.call(executor) {
        val store = GlossaryStore.instance()
        val toEnglish = store.toEnglish(options.sourceLanguage)
        val fromEnglish = store.fromEnglish(options.targetLanguage)
        Regex("\\p{L}+").replace(text) { m ->
            val english = toEnglish[m.value.lowercase()] ?: m.value.lowercase()
            val out = fromEnglish[english] ?: if (english != m.value.lowercase()) english else m.value
            if (m.value.first().isUpperCase()) out.replaceFirstChar { it.uppercase() } else out
        }
    }

    override fun close() {
        executor.shutdown()
    }
}

/** Files of the downloaded glossaries and the glossary data the downloads write. */
internal class GlossaryStore(context: Context) : RemoteModelManagerInterface<TranslateRemoteModel> {
    companion object {
        val executor: Executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "translate").apply { isDaemon = true }
        }

        fun instance(): GlossaryStore = GlossaryStore(MlKitContext.getInstance().applicationContext)

        /** English word to the word in each language. */
        private val GLOSSARY: Map<String, List<String>> = mapOf(
            "en" to "hello thanks yes no good night friend love you i we today tomorrow how are is the and please very see later where what water food house time day",
            "de" to "hallo danke ja nein gut nacht freund liebe du ich wir heute morgen wie seid ist der und bitte sehr sehen später wo was wasser essen haus zeit tag",
            "fr" to "bonjour merci oui non bon nuit ami amour tu je nous aujourd'hui demain comment êtes est le et s'il-vous-plaît très voir plus-tard où quoi eau nourriture maison temps jour",
            "es" to "hola gracias sí no bueno noche amigo amor tú yo nosotros hoy mañana cómo están es el y por-favor muy ver luego dónde qué agua comida casa tiempo día",
            "it" to "ciao grazie sì no buono notte amico amore tu io noi oggi domani come siete è il e per-favore molto vedere dopo dove cosa acqua cibo casa tempo giorno",
            "pt" to "olá obrigado sim não bom noite amigo amor você eu nós hoje amanhã como estão é o e por-favor muito ver depois onde que água comida casa tempo dia"
        ).mapValues { it.value.split(" ").map { w -> w.replace('-', ' ') } }
    }

    private val dir = File(context.filesDir, "mlkit_translate")

    private fun file(language: String) = File(dir, "$language.txt")

    private fun load(language: String): Map<String, String> {
        if (language == "en") return emptyMap()
        val f = file(language)
        check(f.isFile) { "Translation model for '$language' is not downloaded" }
        return f.readLines().filter { '\t' in it }.associate { it.substringBefore('\t') to it.substringAfter('\t') }
    }

    /** Word in [language] to English. */
    fun toEnglish(language: String): Map<String, String> = load(language).entries.associate { (en, w) -> w to en }

    /** English to the word in [language]. */
    fun fromEnglish(language: String): Map<String, String> = load(language)

    /**
     * The conditions argument is ignored, so a download starts at once whatever network or
     * charging conditions it names, unlike ML Kit, which waits until they hold. A language without
     * a glossary fails with IllegalArgumentException, whereas ML Kit has a model for each language
     * that getAllLanguages returns.
     */
    override fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void> = Tasks.call(executor) {
        val words = GLOSSARY[model.language]
            ?: throw IllegalArgumentException("No translation model for '${model.language}'")
        dir.mkdirs()
        file(model.language).writeText(GLOSSARY.getValue("en").zip(words).joinToString("\n") { "${it.first}\t${it.second}" })
        null
    }

    override fun deleteDownloadedModel(model: TranslateRemoteModel): Task<Void> = Tasks.call(executor) {
        file(model.language).delete()
        null
    }

    override fun getDownloadedModels(): Task<Set<TranslateRemoteModel>> = Tasks.call(executor) {
        (dir.listFiles() ?: emptyArray()).filter { it.name.endsWith(".txt") }
            .map { TranslateRemoteModel.Builder(it.name.removeSuffix(".txt")).build() }.toSet()
    }

    override fun isModelDownloaded(model: TranslateRemoteModel): Task<Boolean> = Tasks.call(executor) {
        file(model.language).isFile
    }
}

/** Registers the translation model type with ML Kit's RemoteModelManager. */
class TranslateRegistrar : ComponentRegistrar {
    override fun getComponents(): List<Component<*>> = listOf(
        Component.intoSetBuilder(RemoteModelManager.RemoteModelManagerRegistration::class.java)
            .add(Dependency.required(MlKitContext::class.java))
            .factory { c ->
                val context = c.get(MlKitContext::class.java).applicationContext
                RemoteModelManager.RemoteModelManagerRegistration(TranslateRemoteModel::class.java) { GlossaryStore(context) }
            }
            .build()
    )
}
