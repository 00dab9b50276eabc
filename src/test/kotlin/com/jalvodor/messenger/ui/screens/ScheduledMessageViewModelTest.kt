/*
 * Exercises ScheduledMessageManager, both through ScheduledMessageViewModel and directly, on top
 * of WorkManager's test setup. Each message is backed by unique work named "scheduled_msg_"
 * followed by its id. The first test schedules, lists and cancels a message, checks that a second
 * manager loads the same stored message, and checks that the work ends up cancelled. The second
 * test makes two messages overdue, cancels the work of one, and checks that a newly built manager
 * re-enqueues only the missing work and keeps the work that is still waiting. Both tests
 * initialise the test WorkManager before any manager exists.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.jalvodor.messenger.service.MessageTone
import com.jalvodor.messenger.service.ScheduledMessageManager
import com.jalvodor.messenger.service.ScheduledMessageStatus
import com.jalvodor.messenger.ui.awaitOnMain
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduledMessageViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun scheduledMessageIsStoredListedAndCancelled() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val viewModel = ScheduledMessageViewModel(ScheduledMessageManager(context))
        // One hour ahead, so the message stays PENDING for the whole test.
        val time = System.currentTimeMillis() + 3_600_000L

        viewModel.schedule("recipient-key", "Happy birthday!", time, MessageTone.FRIENDLY)
        // awaitOnMain returns the first non-null value of the lambda, so listed is the stored
        // message once the view model shows it.
        val listed = awaitOnMain { viewModel.messages.value.firstOrNull { it.content == "Happy birthday!" } }
        assertEquals(ScheduledMessageStatus.PENDING, listed.status)
        assertEquals(time, listed.scheduledTime)
        // Stored: a manager started afterwards lists it.
        assertEquals(listed, ScheduledMessageManager(context).scheduledMessages.value.single { it.id == listed.id })

        viewModel.cancel(listed.id)
        awaitOnMain { viewModel.messages.value.firstOrNull { it.id == listed.id && it.status == ScheduledMessageStatus.CANCELLED } }
        // The unique work name has to match the "scheduled_msg_<id>" pattern the manager uses.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("scheduled_msg_${listed.id}").get()
        // Exactly one work entry may exist for the message, and it must be CANCELLED; a second
        // entry would fail this check.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    }

    @Test
    fun theOverdueCheckKeepsWorkThatStillWaitsAndEnqueuesWorkThatIsGone() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val workManager = WorkManager.getInstance(context)
        fun work(id: String) = workManager.getWorkInfosForUniqueWork("scheduled_msg_$id").get()
        val manager = ScheduledMessageManager(context)
        // Only 100 ms ahead, so both messages become overdue within a moment while their work is
        // still pending.
        val due = System.currentTimeMillis() + 100
        val waiting = manager.scheduleMessage("recipient-key", "See you at noon", due)
        val lost = manager.scheduleMessage("recipient-key", "Lunch?", due)
        val waitingWork = work(waiting.id).single().id
        // result.get() blocks until WorkManager has applied the cancellation, so the "lost"
        // message really has no live work before the new manager starts.
        workManager.cancelUniqueWork("scheduled_msg_${lost.id}").result.get()
        // Busy-waits in 10 ms steps until the clock has passed the due time, so both messages
        // count as overdue.
        while (System.currentTimeMillis() <= due) Thread.sleep(10)

        // A manager started now finds both overdue and pending, as after a restart; it checks them in order.
        ScheduledMessageManager(context)
        // Waits until the cancelled message has an ENQUEUED work entry again, which only the newly
        // built manager can have created.
        awaitOnMain { work(lost.id).singleOrNull { it.state == WorkInfo.State.ENQUEUED } }
        // The waiting message still has a single entry with its original work id, still ENQUEUED,
        // so the check kept that work instead of replacing it.
        assertEquals(listOf(waitingWork to WorkInfo.State.ENQUEUED), work(waiting.id).map { it.id to it.state })
    }
}
