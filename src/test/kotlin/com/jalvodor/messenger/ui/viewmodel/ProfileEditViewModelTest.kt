/*
 * Checks ProfileEditViewModel over a real MessageRepository and the app's DataStore. A
 * display-name edit must be written under SettingsViewModel.KEY_DISPLAY_NAME and picked up by a
 * freshly built view model, and a contact blocked through the repository must appear in
 * blockedContacts until the view model unblocks it. repository() builds every collaborator
 * MessageRepository needs around one key pair, one VPSClient and one mesh, calling
 * RelayStandIn.ensure() before the client is made.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.network.mesh.CrossPlatformMesh
import com.jalvodor.messenger.network.vps.RelayStandIn
import com.jalvodor.messenger.network.vps.VPSClient
import com.jalvodor.messenger.service.GroupManager
import com.jalvodor.messenger.service.MessageActionsManager
import com.jalvodor.messenger.service.MessageReactionManager
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.service.TypingIndicatorManager
import com.jalvodor.messenger.ui.awaitOnMain
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileEditViewModelTest {

    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * One identity for the whole class, passed to every manager and to the view model so they all
     * act as the same user.
     */
    private val me = CryptoManager().apply { generateKeyPair() }

    private fun repository(): MessageRepository {
        RelayStandIn.ensure()
        val vps = VPSClient(me)
        val mesh = CrossPlatformMesh(context)
        val database = AppDatabase.getInstance(context)
        return MessageRepository(
            context, database, me, vps, mesh, GroupManager(context, me, vps, crossPlatformMesh = mesh),
            TypingIndicatorManager(context, me, vps), MessageActionsManager(context, me, vps), MessageReactionManager(context, me, vps, database),
            ScheduledCallManager(context, vps, database)
        )
    }

    @Test
    fun displayNameEditIsStored() {
        val repository = repository()
        val viewModel = ProfileEditViewModel(context, me, repository)

        viewModel.updateDisplayName("Ada Lovelace")
        // awaitOnMain keeps polling while the block gives null; takeIf turns "stored, but not yet
        // this name" into null, and runBlocking is needed because DataStore data is a flow read
        // with the suspending first().
        awaitOnMain { runBlocking { context.dataStore.data.first() }[SettingsViewModel.KEY_DISPLAY_NAME]?.takeIf { it == "Ada Lovelace" } }

        // A second view model on the same repository proves the name is read back from storage,
        // not kept in the first instance's memory.
        val next = ProfileEditViewModel(context, me, repository)
        awaitOnMain { next.displayName.value.takeIf { it == "Ada Lovelace" } }
    }

    @Test
    fun blockedContactIsListedUntilUnblocked() = runBlocking {
        val repository = repository()
        // Only the public key string of a fresh key pair is kept; it serves as the contact's id in
        // every call below.
        val friend = CryptoManager().apply { generateKeyPair() }.exportPublicKeyBase64()
        repository.addContact(friend, "Bob")
        val viewModel = ProfileEditViewModel(context, me, repository)

        // Blocking goes through the repository, not the view model, so blockedContacts must follow
        // repository changes made elsewhere.
        repository.setContactBlocked(friend, true)
        awaitOnMain { viewModel.blockedContacts.value.firstOrNull { it.publicKey == friend } }

        viewModel.unblockContact(friend)
        awaitOnMain { viewModel.blockedContacts.value.takeIf { list -> list.none { it.publicKey == friend } } }
        // The contact was added above, so the first value of its flow is expected to be non-null,
        // and it must now be unblocked in storage too.
        assertFalse(repository.getContact(friend).first()!!.isBlocked)
    }
}
