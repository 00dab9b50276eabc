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
        val time = System.currentTimeMillis() + 3_600_000L

        viewModel.schedule("recipient-key", "Happy birthday!", time, MessageTone.FRIENDLY)
        val listed = awaitOnMain { viewModel.messages.value.firstOrNull { it.content == "Happy birthday!" } }
        assertEquals(ScheduledMessageStatus.PENDING, listed.status)
        assertEquals(time, listed.scheduledTime)
        // Stored: a manager started afterwards lists it.
        assertEquals(listed, ScheduledMessageManager(context).scheduledMessages.value.single { it.id == listed.id })

        viewModel.cancel(listed.id)
        awaitOnMain { viewModel.messages.value.firstOrNull { it.id == listed.id && it.status == ScheduledMessageStatus.CANCELLED } }
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("scheduled_msg_${listed.id}").get()
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state })
    }
}
