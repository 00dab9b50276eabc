package com.jalvodor.messenger.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.jalvodor.messenger.network.encryption.CryptoManager
import com.jalvodor.messenger.service.audio.VideoJitterBuffer
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * VideoCallManager - receive side of a call's video.
 *
 * Frames the peer sends (JPEG images, opened by the call manager) pass through a small jitter
 * buffer that puts them back in order, and the newest decoded one is published for the screen.
 */
@Singleton
class VideoCallManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val cryptoManager: CryptoManager
) {
    private val jitterBuffer = VideoJitterBuffer()

    private val _remoteFrame = MutableStateFlow<Bitmap?>(null)
    val remoteFrame: StateFlow<Bitmap?> = _remoteFrame.asStateFlow()

    /**
     * Queue frame [sequence] and show the next one that is due. Each frame is a whole image, so
     * every one counts as a key frame.
     */
    fun onFrameReceived(sequence: Long, data: ByteArray) {
        jitterBuffer.addFrame(sequence, data, isKeyFrame = true)
        val next = jitterBuffer.getNextFrame() ?: return
        BitmapFactory.decodeByteArray(next.data, 0, next.data.size)?.let { _remoteFrame.value = it }
    }

    /** Forget the last call's frames. */
    fun reset() {
        jitterBuffer.reset()
        _remoteFrame.value = null
    }
}
