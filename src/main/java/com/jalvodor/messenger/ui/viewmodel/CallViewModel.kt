package com.jalvodor.messenger.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.ConnectionType
import com.jalvodor.messenger.service.CurrentCall
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.audio.AdaptiveBitrateController
import com.jalvodor.messenger.service.audio.CallQualityStats
import com.jalvodor.messenger.service.audio.NetworkQuality
import javax.inject.Inject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel for managing call state and controls.
 *
 * Provides:
 * - Call lifecycle management (start/accept/decline/end)
 * - Audio controls (mute/speaker/Bluetooth)
 * - Real-time call duration tracking
 * - Network quality and adaptive bitrate monitoring
 */
open class CallViewModel @Inject constructor(
    private val callManager: EnhancedCallManager,
    private val database: AppDatabase
) : ViewModel() {

    // ============ Call State ============

    /**
     * Current call state.
     */
    val callState: StateFlow<CallState> = callManager.callState

    /**
     * Current call details.
     */
    val currentCall: StateFlow<CurrentCall?> = callManager.currentCall

    /**
     * Microphone mute status.
     */
    val isMuted: StateFlow<Boolean> = callManager.isMuted

    /**
     * Speaker mode status.
     */
    val isSpeaker: StateFlow<Boolean> = callManager.isSpeakerOn

    /**
     * Real-time call duration.
     */
    val duration: StateFlow<Long> = callManager.callDuration

    /**
     * Current network quality assessment.
     */
    val connectionQuality: StateFlow<NetworkQuality> = callManager.connectionQuality

    /**
     * Active network connection type.
     */
    val connectionType: StateFlow<ConnectionType> = callManager.connectionType

    /**
     * Current network latency in milliseconds.
     */
    val latencyMs: StateFlow<Long> = callManager.latencyMs

    /**
     * Current adaptive bitrate level.
     */
    val bitrateLevel: StateFlow<AdaptiveBitrateController.BitrateLevel> = callManager.bitrateLevel

    /**
     * Real-time call quality statistics.
     */
    val callQualityStats: StateFlow<CallQualityStats> = callManager.callQualityStats

    /**
     * Bluetooth audio status.
     */
    val isBluetoothOn: StateFlow<Boolean> = callManager.isBluetoothOn

    // ============ Methods ============

    /**
     * Start an outgoing call.
     */
    fun startCall(publicKey: String, isVideo: Boolean) {
        // The contact lookup runs in viewModelScope, so callManager.startCall is only reached if
        // the ViewModel is still alive when the lookup returns. If the ViewModel is cleared first,
        // no call is placed.
        viewModelScope.launch {
            // Get contact alias from database
            val contact = database.contactDao().getContactByPublicKey(publicKey)
            // Without a stored contact, or with a null alias, the label is the key's first 8
            // characters plus "...". A key shorter than 8 characters is kept whole, still with
            // "..." after it.
            val alias = contact?.alias ?: publicKey.take(8) + "..."
            callManager.startCall(publicKey, alias, isVideo)
        }
    }

    /**
     * Accept an incoming call.
     */
    fun acceptCall() {
        // Runs in viewModelScope, so clearing the ViewModel cancels an accept that has not yet
        // finished.
        viewModelScope.launch {
            callManager.acceptCall()
        }
    }

    /**
     * Decline an incoming call.
     */
    fun declineCall() {
        // Runs in viewModelScope, so clearing the ViewModel cancels a decline that has not yet
        // finished.
        viewModelScope.launch {
            callManager.declineCall()
        }
    }

    /**
     * End the current call.
     */
    fun endCall() {
        // Called directly, with no coroutine, so the end request is made even while the ViewModel
        // is being cleared.
        callManager.endCall()
    }

    /**
     * Toggle microphone mute.
     */
    fun toggleMute() {
        // The new mute state is read back through isMuted, not returned here.
        callManager.toggleMute()
    }

    /**
     * Toggle speaker mode.
     */
    fun toggleSpeaker() {
        callManager.toggleSpeaker()
    }

    /**
     * Toggle Bluetooth audio.
     */
    fun toggleBluetooth() {
        callManager.toggleBluetooth()
    }
}
