/*
 * Checks that ScheduledCallViewModel.create lists a call in scheduledCalls at once, with the given
 * time, video flag, creator key and an ACCEPTED own response. It also checks that the call is
 * written to the database, that a view model built later on the same database lists it, and that
 * cancel turns the stored row's status to CANCELLED.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.ui.awaitOnMain
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduledCallViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun scheduledCallIsCreatedAndListed() {
        RelayStandIn.ensure()
        val me = CryptoManager().apply { generateKeyPair() }
        val peer = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()
        val database = AppDatabase.getInstance(context)
        val viewModel = ScheduledCallViewModel(ScheduledCallManager(context, VPSClient(me), database), me)
        // The call is set one hour, 3 600 000 ms, ahead.
        val time = System.currentTimeMillis() + 3_600_000L

        viewModel.create(peer, time, isVideo = true)

        // single throws unless exactly one listed call has this peer; the value is read straight
        // after create.
        val event = viewModel.scheduledCalls.value.single { it.peerPublicKey == peer }
        assertEquals(time, event.scheduledTime)
        assertTrue(event.isVideoCall)
        assertEquals(me.exportPublicKeyBase64(), event.creatorPublicKey)
        assertEquals(ScheduledCallManager.ResponseStatus.ACCEPTED, event.myResponse)
        // Stored too: a manager started afterwards lists it.
        awaitOnMain { runBlocking { database.scheduledCallDao().getAllScheduledCallsList() }.firstOrNull { it.id == event.id } }
        // A second manager and view model on the same identity and database act out a restart.
        val restarted = ScheduledCallViewModel(ScheduledCallManager(context, VPSClient(me), database), me)
        awaitOnMain { restarted.scheduledCalls.value.firstOrNull { it.id == event.id } }

        // Cancelled, its stored row says so.
        viewModel.cancel(event.id)
        // The status is stored as the string "CANCELLED".
        awaitOnMain { runBlocking { database.scheduledCallDao().getAllScheduledCallsList() }.firstOrNull { it.id == event.id && it.status == "CANCELLED" } }
    }
}
