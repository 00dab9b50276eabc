/*
 * Sends a location for conversation pk, serialised with toMessageString, either as a new message
 * or as a rewrite of an existing session's message.
 */
package com.jalvodor.messenger.ui.viewmodel

import com.jalvodor.messenger.data.repository.MessageRepository
import com.jalvodor.messenger.network.location.LocationMessage

internal suspend fun sendLocation(
    repository: MessageRepository,
    locationMessage: LocationMessage,
    pk: String,
) {
    val messageContent = locationMessage.toMessageString()
    // Updates and stops both rewrite the message for their session. Without a sessionId, either
    // one falls through to sending a new message.
    if (locationMessage.isUpdate && locationMessage.sessionId != null) {
        repository.updateLocationMessage(pk, messageContent, locationMessage.sessionId!!)
    } else if (locationMessage.isStopped && locationMessage.sessionId != null) {
        repository.updateLocationMessage(pk, messageContent, locationMessage.sessionId!!)
    } else {
        repository.sendLocationMessage(pk, messageContent)
    }
}
