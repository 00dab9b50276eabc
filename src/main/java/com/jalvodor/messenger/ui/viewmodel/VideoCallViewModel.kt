/*
 * Extends CallViewModel with video state. The peer's frames and video flag pass straight through
 * from the call manager, while the local video and blur flags are held here. One collector,
 * started at construction, turns the pair of call state and local video flag into start and stop
 * calls on the manager, firing only when their result changes. toggleVideo flips the local flag
 * and signals the peer, and onCleared stops video when the screen is left.
 */
package com.jalvodor.messenger.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.service.BlurMode
import com.jalvodor.messenger.service.CallState
import com.jalvodor.messenger.service.EnhancedCallManager
import com.jalvodor.messenger.service.startVideoForCall
import com.jalvodor.messenger.service.stopVideoForCall
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * ViewModel of the video call screen: the call controls of [CallViewModel] plus the peer's video,
 * and this side's camera, which goes to the peer while the call is connected and video is on.
 */
@HiltViewModel
class VideoCallViewModel @Inject constructor(
    private val callManager: EnhancedCallManager,
    database: AppDatabase
) : CallViewModel(callManager, database) {

    /** The peer's latest video frame, null until one arrives. */
    val remoteVideoFrame: StateFlow<Bitmap?> = callManager.remoteVideoFrame

    /** Whether the peer's video is on (false while the peer has paused it). */
    val isRemoteVideoOn: StateFlow<Boolean> = callManager.isRemoteVideoOn

    /**
     * Starts true, so video is sent as soon as the call reaches IN_CALL.
     */
    private val _isVideoOn = MutableStateFlow(true)
    val isVideoOn: StateFlow<Boolean> = _isVideoOn.asStateFlow()

    /**
     * Read from the manager's current blur mode rather than from a fixed default.
     */
    private val _isBackgroundBlurred = MutableStateFlow(callManager.videoCallManager.blurMode == BlurMode.BACKGROUND_BLUR)
    val isBackgroundBlurred: StateFlow<Boolean> = _isBackgroundBlurred.asStateFlow()

    init {
        viewModelScope.launch {
            // The first value always triggers one call, so before IN_CALL stopVideoForCall runs
            // once. After that, distinctUntilChanged passes only flips: a state change that keeps
            // the result the same neither restarts nor stops the camera.
            combine(callState, isVideoOn) { state, on -> state == CallState.IN_CALL && on }
                .distinctUntilChanged()
                .collect { send -> if (send) callManager.startVideoForCall() else callManager.stopVideoForCall() }
        }
    }

    /**
     * Pause or resume this side's video and tell the peer.
     */
    fun toggleVideo() {
        val on = !_isVideoOn.value
        // Setting the flag is what starts or stops sending, through the collector above; the
        // signal only informs the peer.
        _isVideoOn.value = on
        viewModelScope.launch {
            // The peer is told 1 for on and 0 for off.
            callManager.sendVideoToggleSignal(if (on) 1 else 0)
        }
    }

    /**
     * Blur the background of this side's video, or stop blurring it.
     */
    fun toggleBackgroundBlur() {
        val on = !_isBackgroundBlurred.value
        _isBackgroundBlurred.value = on
        // Changes only the manager's mode; nothing is sent to the peer.
        callManager.videoCallManager.blurMode = if (on) BlurMode.BACKGROUND_BLUR else BlurMode.NONE
    }

    /** Leaving the video screen (switching to voice, or going back) closes the camera. */
    override fun onCleared() {
        // The collector ends with viewModelScope, so this direct stop is what closes the camera if
        // video was running.
        callManager.stopVideoForCall()
    }
}
