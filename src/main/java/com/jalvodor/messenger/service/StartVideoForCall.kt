package com.jalvodor.messenger.service

/**
 * Send a raw video frame.
 */
suspend fun EnhancedCallManager.sendRawVideo(rawVideoData: ByteArray) {
    // The raw frame is passed on unchanged.
    sendVideoPacket(rawVideoData)
}
