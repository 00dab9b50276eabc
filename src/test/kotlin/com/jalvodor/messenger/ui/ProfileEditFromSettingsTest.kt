package com.jalvodor.messenger.ui

import com.jalvodor.messenger.service.ScheduledCallManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Ana's app as the activity joins it (her identity stored as onboarding stores it, Dana a
 * contact), and Dana's repository on a database of its own, both on the relay stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileEditFromSettingsTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ana = CryptoManager().apply { generateKeyPair() }
    private val dana = CryptoManager().apply { generateKeyPair() }

    /**
     * Order 0 runs this before() ahead of the compose rule at order 1, which launches
     * MainActivity, so the identity and contact are already stored when the activity first reads
     * them.
     */
    @get:Rule(order = 0)
    val identity = object : ExternalResource() {
        override fun before() {
            RelayStandIn.ensure()
            MlKitStart.run()
            // Passing true keeps the backup prompt out of the way; SharedLiveLocationTest, which
            // leaves it false, has to dismiss that prompt by hand.
            MainViewModelJoin.storeIdentity(context, ana, "Ana", backupPromptDismissed = true)
            runBlocking {
                AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = dana.exportPublicKey(), alias = "Dana"))
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Each poll advances the paused main looper by 50 ms so posted work and delayed coroutines
     * run; waitUntil fails the test if the condition is still false after 15 s.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * fetchSemanticsNodes returns an empty list on no match instead of failing, so this can be
     * polled.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun settingsOpenProfileEditWithTheNameAndASavedNameReachesSettingsAndTheContact() {
        val danaVps = VPSClient(dana)
        val danaMesh = CrossPlatformMesh(context, 0)
        // Dana's contacts live in a separate in-memory database, apart from the AppDatabase
        // singleton that Ana's activity uses.
        val danaDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        val danaRepository = MessageRepository(
            context, danaDatabase, dana, danaVps, danaMesh, GroupManager(context, dana, danaVps, crossPlatformMesh = danaMesh),
            TypingIndicatorManager(context, dana, danaVps), MessageActionsManager(context, dana, danaVps), MessageReactionManager(context, dana, danaVps, danaDatabase),
            ScheduledCallManager(context, danaVps, danaDatabase)
        )
        // Dana starts out knowing Ana as "A.", so the later check for "Ana Lima" shows that the
        // alias was replaced by what Ana sent.
        runBlocking { danaRepository.addContact(ana.exportPublicKey(), "A.") }

        val settingsTab = context.getString(R.string.bottom_nav_settings)
        waitFor { shown(settingsTab) }
        // onNode needs exactly one match; adding hasClickAction narrows the label to the clickable
        // tab.
        compose.onNode(hasText(settingsTab) and hasClickAction()).performClick()
        waitFor { shown("Ana") }
        compose.onNodeWithText("Ana").performClick()
        // The edit screen counts as open once an editable field holds the current name.
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText("Ana")).fetchSemanticsNodes().isNotEmpty() }

        // performTextReplacement swaps the whole field content rather than appending to it.
        compose.onNode(hasSetTextAction() and hasText("Ana")).performTextReplacement("Ana Lima")
        compose.onNodeWithText(context.getString(R.string.account_save)).performScrollTo().performClick()
        // Fetching inside every poll lets an update that reaches the relay after an earlier poll
        // still land in Dana's repository before her contact is read.
        waitFor {
            runBlocking { danaVps.fetchMessages() }
            runBlocking { danaRepository.getContact(ana.exportPublicKey()).first() }?.alias == "Ana Lima"
        }

        compose.onNodeWithContentDescription(context.getString(R.string.a11y_go_back_button)).performClick()
        // Back on settings, the save button must be gone and the new name shown.
        waitFor { shown("Ana Lima") && !shown(context.getString(R.string.account_save)) }
    }
}
