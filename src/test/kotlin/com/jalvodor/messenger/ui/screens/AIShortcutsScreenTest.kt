/*
 * Renders AIShortcutsScreen for a misspelled draft, taps the second clickable "Correct" node and
 * waits for the corrected sentence. It then checks that Apply hands exactly that text to onApply.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.service.LocalLLMManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AIShortcutsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @get:Rule(order = 0)
    val hostActivity = ComposeHostActivity()

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun correctedDraftIsApplied() {
        MlKitStart.run()
        val nlp = NLPManager(context, LocalLLMManager(context))
        // Polls the model flag on this thread for up to ten seconds; at the deadline it proceeds
        // without failing, leaving the waitUntil below to catch a missing result.
        val deadline = System.currentTimeMillis() + 10_000
        while (!nlp.isOnDeviceModelAvailable.value && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // Captured by the onApply lambda; it stays null if Apply never calls it.
        var applied: String? = null
        compose.setContent {
            AIShortcutsScreen(
                originalText = "i think teh meeting is tomorow",
                onDismiss = {},
                onApply = { applied = it },
                viewModel = NLPViewModel(nlp)
            )
        }

        // Two clickable nodes carry the text "Correct"; index 1 picks the second in semantics
        // order.
        compose.onAllNodes(hasText("Correct") and hasClickAction())[1].performClick()
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("I think the meeting is tomorrow.")).fetchSemanticsNodes().isNotEmpty()
        }
        // Applying must pass the corrected text as shown, full stop included.
        compose.onNodeWithText("Apply").performClick()

        assertEquals("I think the meeting is tomorrow.", applied)
    }
}
