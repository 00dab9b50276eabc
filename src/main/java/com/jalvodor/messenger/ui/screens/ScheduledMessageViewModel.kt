/*
 * Exposes the manager's scheduled messages as a StateFlow and forwards schedule, cancel and
 * suggestion calls to the manager. Schedule and cancel launch in viewModelScope, so they return
 * before the manager finishes and are cancelled if the view model is cleared.
 */
package com.jalvodor.messenger.ui.screens

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalvodor.messenger.service.MessageTone
import com.jalvodor.messenger.service.ScheduledMessage
import com.jalvodor.messenger.service.ScheduledMessageManager
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ScheduledMessageViewModel @Inject constructor(
    private val manager: ScheduledMessageManager
) : ViewModel() {

    /**
     * Eager sharing starts collecting when the view model is built, so the list is empty until the
     * manager first emits.
     */
    val messages: StateFlow<List<ScheduledMessage>> = manager.scheduledMessages
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun schedule(
        recipientKey: String,
        content: String,
        scheduledTimeMs: Long,
        tone: MessageTone,
        isAiGenerated: Boolean = false
    ) {
        viewModelScope.launch {
            manager.scheduleMessage(
                recipientKey = recipientKey,
                content = content,
                scheduledTimeMs = scheduledTimeMs,
                tone = tone,
                isAiGenerated = isAiGenerated
            )
        }
    }

    fun cancel(messageId: String) {
        viewModelScope.launch { manager.cancelMessage(messageId) }
    }

    /**
     * Runs synchronously on the caller's thread, unlike schedule and cancel.
     */
    fun generateSuggestion(tone: MessageTone): String = manager.generateAiSuggestion(tone)
}
