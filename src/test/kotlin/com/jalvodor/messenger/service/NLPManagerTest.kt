/*
 * Tests NLPManager's language detection, proofreading, rewriting, translation with its model
 * download, and smart replies from a local model file. Each test builds its own manager over a
 * LocalLLMManager on the test context, after ML Kit has been started. Tests that need on-device
 * proofreading go through readyManager, because the manager learns the model's status in the
 * background after construction.
 */
package com.jalvodor.messenger.service

import android.content.Context
import android.os.Looper
import java.io.File
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NLPManagerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Has to run before any NLPManager is built.
     */
    @Before
    fun startMlKit() = MlKitStart.run()

    /** The GenAI status checks run in the background from the constructor. */
    private fun readyManager(): NLPManager {
        val nlp = NLPManager(context, LocalLLMManager(context))
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 s; the assertion after it makes a missing model fail with
        // a message instead of a wrong result.
        while (!nlp.isOnDeviceModelAvailable.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue("on-device proofreading/rewriting reported", nlp.isOnDeviceModelAvailable.value)
        return nlp
    }

    @Test
    fun detectsEnglishAndCyrillicText() = runBlocking {
        // Detection needs no on-device model, so this test does not wait for one.
        val nlp = NLPManager(context, LocalLLMManager(context))
        assertEquals("en", nlp.detectLanguage("Are you coming to the party with your friends tonight?"))
        assertEquals("ru", nlp.detectLanguage("Привет! Как у тебя дела сегодня?"))
        // detectedLanguage holds the latest detection, here that of the Cyrillic sentence.
        assertEquals("ru", nlp.detectedLanguage.value)
        // Without a model, smart replies follow the received message's language, not the last one detected.
        assertEquals("Ja, klar!", nlp.generateSmartReplies("Hast du morgen Zeit für einen Kaffee?").first())
    }

    @Test
    fun proofreadingAndRewritingReturnChangedText() = runBlocking {
        val nlp = readyManager()
        assertEquals("I think the meeting is tomorrow.", nlp.processCorrection("i think teh meeting is tomorow"))
        assertEquals(
            "Hello, I cannot come, thank you.",
            nlp.processImprovement("hey, i can't come, thanks", NLPManager.ImprovementStyle.PROFESSIONAL)
        )
    }

    @Test
    fun translationFallsBackToTheDownloadedMlKitModel() = runBlocking {
        val nlp = readyManager()
        assertEquals("Hallo, wie seid du?", nlp.processTranslation("Hello, how are you?", "de"))
        val deadline = System.currentTimeMillis() + 5_000
        // Polls up to 5 s at 20 ms, idling the main looper between checks so work posted there can
        // record the download.
        while ("de" !in nlp.downloadedLanguages.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // German alone is recorded as downloaded.
        assertEquals(setOf("de"), nlp.downloadedLanguages.value)
    }

    @Test
    fun smartRepliesAreTheLocalModelsLines() = runBlocking {
        val lines = listOf("Sure thing, count me in!", "Sorry, busy tonight.", "What did you plan?")
        File(context.filesDir, "llm").mkdirs()
        // The model file's text is a header line followed by one reply per line.
        File(context.filesDir, "llm/model.bin").writeText("Here is one reply per line:\n" + lines.joinToString("\n"))
        val replies = NLPManager(context, LocalLLMManager(context)).generateSmartReplies("Are you free tonight?")
        // Compared as sets: the order is free, and the header line must not come back as a reply.
        assertEquals(lines.toSet(), replies.toSet())
    }
}
