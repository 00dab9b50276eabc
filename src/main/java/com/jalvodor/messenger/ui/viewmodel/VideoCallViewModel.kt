package com.jalvodor.messenger.ui.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.data.local.AppDatabase
import com.jalvodor.messenger.service.EnhancedCallManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel of the video call screen: the call controls of [CallViewModel] plus the peer's video
 * and pausing this side's video.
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

    private val _isVideoOn = MutableStateFlow(true)
    val isVideoOn: StateFlow<Boolean> = _isVideoOn.asStateFlow()

    /**
     * Pause or resume this side's video and tell the peer.
     */
    fun toggleVideo() {
        val on = !_isVideoOn.value
        _isVideoOn.value = on
        viewModelScope.launch {
            callManager.sendVideoToggleSignal(if (on) 1 else 0)
        }
    }
}
