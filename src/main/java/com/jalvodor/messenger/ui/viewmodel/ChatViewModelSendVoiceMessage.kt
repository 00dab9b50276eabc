/*
 * Sends recorded audio to pk as an AUDIO media message, with its duration as minutes and
 * zero-padded seconds in the caption.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.model.MediaType
import com.jalvodor.messenger.data.repository.MessageRepository

internal suspend fun sendVoice(
    repository: MessageRepository,
    durationSeconds: Float,
    pk: String,
    audioData: ByteArray,
) {
    // Fractions are truncated: 125.7 s gives 2 minutes and 5 seconds, so the caption reads
    // "[AUDIO] 2:05".
    val minutes = (durationSeconds / 60).toInt()
    val seconds = (durationSeconds % 60).toInt()
    val durationFormatted = "$minutes:${seconds.toString().padStart(2, '0')}"
    repository.sendMediaMessage(
        receiverPublicKey = pk,
        mediaType = MediaType.AUDIO,
        mediaData = audioData,
        caption = "[AUDIO] $durationFormatted",
    )
}
