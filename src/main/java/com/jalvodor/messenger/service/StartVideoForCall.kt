package com.jalvodor.messenger.service

/**
 * Send a raw video frame.
 */
suspend fun EnhancedCallManager.sendRawVideo(rawVideoData: ByteArray) {
    // The raw frame is passed on unchanged.
    sendVideoPacket(rawVideoData)
}

/**
 * Send this side's camera to the current call's peer, frame by frame, until [stopVideoForCall].
 */
fun EnhancedCallManager.startVideoForCall() = videoCallManager.startCapture { sendRawVideo(it) }

/**
 * Stop sending this side's camera.
 */
fun EnhancedCallManager.stopVideoForCall() = videoCallManager.stopCapture()
