/*
 * Checks that a prompt sent in AIChatViewModel produces an answer in the same chat. The test
 * writes a small model.bin text file under filesDir/llm and builds LocalLLMManager over it, with
 * NLPManager on the same LLM. It then sends a question and drains the main looper while the view
 * model reports that it is generating. Afterwards it checks the chat's title, the last message,
 * and that the streamed text equals the final answer.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AIChatViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun sentPromptGetsTheStreamedAnswerInItsChat() {
        // MlKitStart.run() is called before any manager is created.
        MlKitStart.run()
        File(context.filesDir, "llm").mkdirs()
        // The model file has to exist, with this text, before LocalLLMManager is constructed on
        // the next lines.
        File(context.filesDir, "llm/model.bin").writeText(
            "The weather is sunny today. Sunny days are good for a walk in the park. The park is quiet."
        )
        val llm = LocalLLMManager(context)
        val viewModel = AIChatViewModel(context, NLPManager(context, llm), llm)

        viewModel.updateInput("How is the weather?")
        viewModel.sendMessage()
        val deadline = System.currentTimeMillis() + 10_000
        // The loop drains the main looper every 20 ms while isGenerating is true, for up to 10
        // seconds. It does not fail on timeout; the assertions below catch an unfinished answer.
        while (viewModel.isGenerating.value && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        // Sending into an empty view model must produce exactly one chat, named after the first
        // prompt.
        val chat = viewModel.chats.value.single()
        assertEquals("How is the weather?", chat.title)
        val answer = chat.messages.last()
        assertFalse(answer.isUser)
        assertTrue(answer.content.isNotBlank())
        // The streaming text must hold exactly the stored answer, so nothing streamed after the
        // last message was saved.
        assertEquals(answer.content, viewModel.streamingText.value)
        assertTrue(viewModel.messages.value.contains(answer))
    }
}
