/*
 * Passes scheduled-call actions from the UI to ScheduledCallManager and exposes its call list and
 * saved contact names. create stamps each new call with this identity's public key from
 * CryptoManager, while respond and cancel forward an event id unchanged. peerName finds the other
 * party of an event by comparing its creator with the own key, then looks that key up in a name
 * map the caller passes in.
 */
package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.ScheduledCallManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

@HiltViewModel
class ScheduledCallViewModel @Inject constructor(
    private val scheduledCallManager: ScheduledCallManager,
    private val cryptoManager: CryptoManager
) : ViewModel() {

    /**
     * Shared as it is, without stateIn, so it follows the manager's own flow and scope rather than
     * viewModelScope.
     */
    val scheduledCalls: StateFlow<List<ScheduledCallManager.ScheduledCallEvent>> = scheduledCallManager.scheduledCalls

    /** Saved contacts' names by public key. */
    val contactNames: StateFlow<Map<String, String>> =
        scheduledCallManager.contactNames.stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Who [event] is with: the other side's name in [names] where it is a saved contact, else its key. */
    fun peerName(event: ScheduledCallManager.ScheduledCallEvent, names: Map<String, String>): String {
        // If this identity created the event, the other side is its peer, otherwise the creator;
        // e.g. creator A, peer B and own key B give A.
        val peer = if (event.creatorPublicKey == cryptoManager.getPublicKeyString()) event.peerPublicKey else event.creatorPublicKey
        return names[peer] ?: peer
    }

    /**
     * The own key is read again on each call and not cached.
     */
    fun create(peerPublicKey: String, scheduledTime: Long, isVideo: Boolean) {
        scheduledCallManager.createScheduledCall(
            peerPublicKey = peerPublicKey,
            scheduledTime = scheduledTime,
            isVideoCall = isVideo,
            myPublicKey = cryptoManager.getPublicKeyString()
        )
    }

    fun respond(eventId: String, accept: Boolean) {
        scheduledCallManager.respondToScheduledCall(eventId, accept)
    }

    fun cancel(eventId: String) {
        scheduledCallManager.cancelScheduledCall(eventId)
    }
}
