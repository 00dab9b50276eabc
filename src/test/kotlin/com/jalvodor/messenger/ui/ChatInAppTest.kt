/*
 * Runs Ana's app over a database emptied before and after each test, seeded with two contacts and
 * one sent message, and checks chat actions through the UI against Room rows and other phones. UI
 * steps go through openDanasChat, menu and the waiting helpers, which keep the paused main looper
 * moving. Other phones are CallPhone instances that fetch from the relay when polled, and results
 * are read from Ana's messageDao or from the other phone's repository.
 */
package com.jalvodor.messenger.ui

import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.model.Contact
import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.service.CallPhone
import com.jalvodor.messenger.service.MlKitStart
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.ui.viewmodel.MainViewModelJoin
import com.jalvodor.messenger.ui.viewmodel.ScheduledCallViewModel
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import com.jalvodor.messenger.ui.viewmodel.dataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Ana's chat with Dana in the started app (the activity, Hilt's singletons, the relay stand-in):
 * forwarding an edited message, read receipts to Dana's phone, Bob's answer to Ana's scheduled call,
 * and a pin kept when the chat is left and opened again.
 */
@RunWith(RobolectricTestRunner::class)
class ChatInAppTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val ana = CryptoManager().apply { generateKeyPair() }
    private val danaCrypto = CryptoManager().apply { generateKeyPair() }
    /**
     * Dana's public key names her contact and, through danaCrypto, her CallPhone in the
     * read-receipt test, so her messages come from the key Ana saved as Dana.
     */
    private val danaKey = danaCrypto.exportPublicKey()
    /**
     * Eli exists only as a forward target; nothing here signs with his private key.
     */
    private val eliKey = CryptoManager().apply { generateKeyPair() }.exportPublicKey()
    private val messageDao = AppDatabase.getInstance(context).messageDao()

    @get:Rule(order = 0)
    val standIns = object : ExternalResource() {
        override fun before() {
            RelayStandIn.ensure()
            MlKitStart.run()
            // Over an empty database, so the lists hold only what the test puts there (and left empty).
            runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).clearAllTables() }
            MainViewModelJoin.storeIdentity(context, ana, "Ana")
            runBlocking {
                AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = danaKey, alias = "Dana"))
                AppDatabase.getInstance(context).contactDao().insert(Contact(publicKey = eliKey, alias = "Eli"))
                // The one seeded message is Ana's own to Dana; every test that opens the chat
                // waits for its text.
                messageDao.insert(Message(senderPublicKey = ana.exportPublicKey(), recipientPublicKey = danaKey, content = "meet at 6", isFromMe = true))
            }
        }

        // Room's clearAllTables refuses the main thread, hence the IO dispatcher; clearing again
        // keeps these rows out of the next test.
        override fun after() = runBlocking(Dispatchers.IO) { AppDatabase.getInstance(context).clearAllTables() }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    /** Waits for [done], letting the main looper's clock run (the launch screen waits on it). */
    private fun until(done: () -> Boolean) = compose.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        done()
    }

    private fun waitFor(shown: String) = until { compose.onAllNodes(hasText(shown)).fetchSemanticsNodes().isNotEmpty() }

    private fun openDanasChat() {
        // storeIdentity is called without backupPromptDismissed here, so the prompt shows first
        // and Later must be tapped.
        waitFor(text(R.string.backup_prompt_later))
        compose.onNodeWithText(text(R.string.backup_prompt_later)).performClick()
        // Opens Dana's chat through the activity's pending route rather than the chat list.
        compose.activity.pendingNavRoute = "chat/${encodeKeyForNav(danaKey)}"
        waitFor("meet at 6")
    }

    /** Opens [message]'s menu (its bubble: the last node with its text, below a pinned bar) and picks [item]. */
    private fun menu(message: String, item: String) {
        // The edit field can hold the same text, so nodes with a text-input action are left out;
        // onLast picks the bubble when a pinned bar shows the text too.
        compose.onAllNodes(hasText(message) and !hasSetTextAction()).onLast().performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun editedMessageIsForwardedWithItsNewTextAndNotOnceDeleted() {
        openDanasChat()
        menu("meet at 6", text(R.string.chat_edit))
        compose.onNode(hasSetTextAction()).performTextReplacement("meet at 7")
        compose.onNodeWithContentDescription("Save").performClick()
        waitFor("meet at 7")

        menu("meet at 7", text(R.string.chat_forward))
        waitFor("Eli")
        compose.onNode(hasText("Eli") and hasClickAction()).performClick()
        // Waits on Room, not the screen: forwarding must store a row in Eli's chat with the edited
        // text.
        compose.waitUntil(10_000) { runBlocking { messageDao.getMessagesForContact(eliKey).first() }.any { it.content == "meet at 7" } }

        menu("meet at 7", text(R.string.chat_delete))
        compose.onNodeWithText(text(R.string.chat_delete_for_everyone)).performClick()
        waitFor(text(R.string.chat_message_deleted))
        // Opens the deleted placeholder's menu and picks Forward on it.
        menu(text(R.string.chat_message_deleted), text(R.string.chat_forward))
        compose.waitForIdle()
        // After idling, the contact picker with Eli must not be up, so a message deleted for
        // everyone is not forwarded.
        compose.onNode(hasText("Eli") and hasClickAction()).assertDoesNotExist()
    }

    @Test
    fun readReceiptReachesTheSenderOnlyWhileTheSettingIsOn() {
        val dana = CallPhone(context, "Dana", danaCrypto)
        openDanasChat()
        // sendTextMessage returns a Result; getOrThrow fails the test on a send error and yields
        // the sent message, whose id is matched later.
        fun danaSent(text: String) = runBlocking { dana.repository.sendTextMessage(ana.exportPublicKey(), text) }.getOrThrow()
        // Fetches from the relay first, so Dana's local copies carry any receipt that has arrived.
        fun danasMessages() = runBlocking { dana.vpsClient.fetchMessages(); dana.repository.getMessagesForContact(ana.exportPublicKey()).first() }

        // Read in the open chat, Dana's message shows as read on her side.
        val first = danaSent("Yes, 6 works")
        waitFor("Yes, 6 works")
        // With the chat open and receipts on, Dana's copy of her message must become read.
        until { danasMessages().single { it.id == first.id }.isRead }

        // With the setting off, no receipt goes out: Ana's later reply reaches Dana, her message still unread.
        runBlocking { context.dataStore.edit { it[SettingsViewModel.KEY_READ_RECEIPTS] = false } }
        val second = danaSent("See you there")
        // Ana's own row for the second message turns read because the chat is open; only the
        // receipt is held back.
        until { runBlocking { messageDao.getMessageById(second.id) }?.isRead == true }
        compose.onNode(hasSetTextAction()).performTextReplacement("on my way")
        compose.onNodeWithContentDescription("Send").performClick()
        until { danasMessages().any { it.content == "on my way" } }
        assertFalse(danasMessages().single { it.id == second.id }.isRead)
        dana.stop()
    }

    @Test
    fun bobsAcceptConfirmsAnasScheduledCallWithoutAChatRow() {
        val bob = CallPhone(context, "Bob")
        waitFor(text(R.string.backup_prompt_later))
        val calls = ViewModelProvider(compose.activity)[ScheduledCallViewModel::class.java]
        // Scheduled an hour ahead, 3,600,000 ms, as a video call.
        calls.create(bob.key, System.currentTimeMillis() + 3_600_000, isVideo = true)
        // single also checks that exactly one event exists for Bob.
        val event = calls.scheduledCalls.value.single { it.peerPublicKey == bob.key }
        // Bob's phone polls the relay until his scheduled-call manager lists the same event id.
        until { runBlocking { bob.vpsClient.fetchMessages() }; bob.scheduledCalls.scheduledCalls.value.any { it.id == event.id } }

        bob.scheduledCalls.respondToScheduledCall(event.id, accept = true)

        // Ana's view model must show the event CONFIRMED once Bob's accept comes back.
        until { calls.scheduledCalls.value.single { it.id == event.id }.status == ScheduledCallManager.CallEventStatus.CONFIRMED }
        // The accept must leave no chat message with Bob in Ana's database.
        assertTrue(runBlocking { messageDao.getMessagesForContact(bob.key).first() }.isEmpty())
        bob.stop()
    }

    @Test
    fun pinSurvivesLeavingAndReopeningTheChat() {
        openDanasChat()
        // Pins the seeded message; the pinned bar's label then shows.
        menu("meet at 6", text(R.string.chat_pin))
        waitFor(text(R.string.chat_pinned_message))

        // Leaves through the chat's back control and comes back through Dana's row in the chats
        // list.
        compose.onNodeWithContentDescription(text(R.string.chat_back)).performClick()
        waitFor(text(R.string.bottom_nav_chats))
        compose.onNode(hasText("Dana") and hasClickAction()).performClick()
        waitFor(text(R.string.chat_pinned_message))

        // The bar follows the pinned message: its edit, then its deletion for everyone.
        menu("meet at 6", text(R.string.chat_edit))
        compose.onNode(hasSetTextAction()).performTextReplacement("meet at 7")
        compose.onNodeWithContentDescription("Save").performClick()
        // Two non-editable nodes with the new text: the bubble and the pinned bar.
        until { compose.onAllNodes(hasText("meet at 7") and !hasSetTextAction()).fetchSemanticsNodes().size == 2 }
        menu("meet at 7", text(R.string.chat_delete))
        compose.onNodeWithText(text(R.string.chat_delete_for_everyone)).performClick()
        // Both the bubble and the bar now show the deleted placeholder.
        until { compose.onAllNodes(hasText(text(R.string.chat_message_deleted))).fetchSemanticsNodes().size == 2 }
        // substring = true catches either old text anywhere outside the text field.
        compose.onNode(hasText("meet at", substring = true) and !hasSetTextAction()).assertDoesNotExist()
    }
}
