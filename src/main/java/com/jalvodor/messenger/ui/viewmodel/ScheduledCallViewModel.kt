package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel

import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.ScheduledCallManager

import dagger.hilt.android.lifecycle.HiltViewModel

import javax.inject.Inject

import kotlinx.coroutines.flow.StateFlow

@HiltViewModel
class ScheduledCallViewModel @Inject constructor(
    private val scheduledCallManager: ScheduledCallManager,
    private val cryptoManager: CryptoManager
) : ViewModel() {

    /**
     * Exposed straight from the manager, with no copy or stateIn of its own.
     */
    val scheduledCalls: StateFlow<List<ScheduledCallManager.ScheduledCallEvent>> = scheduledCallManager.scheduledCalls

    /**
     * The caller's own key is looked up at each call rather than cached.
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
