/*
 * Renders the chat input area, switching between a voice-recording bar while recording and a
 * text-composing column otherwise. All state lives in MutableState holders passed in by the
 * caller. This function reads them and writes them back from callbacks, so which branch shows
 * depends on what the caller passes next. Recording stop, cancel and drag-to-cancel each go
 * through the audio recorder and then reset isRecordingState and recordingCancelOffset. Recording
 * start sets isRecordingState from the recorder's result. The text branch drives the NLP view
 * model for smart replies and AI rewriting, and hands sends and edits to the chat view model.
 */
package com.jalvodor.messenger.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.jalvodor.messenger.data.model.Message
import com.jalvodor.messenger.service.AudioRecorderManager
import com.jalvodor.messenger.service.NLPManager
import com.jalvodor.messenger.service.audio.VoiceEffectProcessor
import com.jalvodor.messenger.ui.components.AIQuickBar
import com.jalvodor.messenger.ui.components.SmartRepliesBar
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel
import com.jalvodor.messenger.ui.viewmodel.NLPViewModel

/**
 * Input area — transitions between the NLP toolbar + text field and the
 * VoiceRecordingBar when voice recording is active.
 */
@Composable
internal fun AnimatedContentScope.chatScreenInputContent(
    isRecording: Boolean,
    // voice recording state
    recordingDuration: Long,
    waveformAmplitudes: List<Float>,
    selectedEffect: VoiceEffectProcessor.VoiceEffect,
    audioRecorder: AudioRecorderManager,
    viewModel: ChatViewModel,
    // recording cancel offset tracked via mutable state in parent
    recordingCancelOffset: MutableState<Float>,
    // nlp state
    nlpViewModel: NLPViewModel,
    messageText: MutableState<String>,
    nlpUiState: NLPViewModel.NLPUiState,
    processingAction: MutableState<NLPViewModel.AIAction?>,
    showAiSheet: MutableState<Boolean>,
    // focus
    textFieldFocusRequester: FocusRequester,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    // dialogs
    showAttachmentMenu: MutableState<Boolean>,
    showLocationSheet: MutableState<Boolean>,
    // edit message
    editingMessage: MutableState<Message?>,
    // hint state for first-tap tooltip
    recordingHintShown: Boolean,
    showRecordingHint: MutableState<Boolean>,
    // recording flag updated on start, stop and cancel
    isRecordingState: MutableState<Boolean>
) {

    // The branch follows the isRecording parameter, not isRecordingState, so it switches only when
    // the caller recomposes with a new value; the callbacks below write isRecordingState.
    if (isRecording) {
        // Cancel and stop both clear the recording flag and zero the offset, so the next recording
        // starts undragged. Stop sends a voice message only when stopRecording returns a non-null
        // file and duration pair; a null result ends recording without sending anything.
        VoiceRecordingBar(
            recordingDuration = recordingDuration,
            amplitudes = waveformAmplitudes,
            cancelOffset = recordingCancelOffset.value,
            selectedEffect = selectedEffect,
            availableEffects = audioRecorder.getAvailableEffects(),
            onEffectSelected = { effect -> audioRecorder.setVoiceEffect(effect) },
            onCancel = {
                audioRecorder.cancelRecording()
                isRecordingState.value = false
                recordingCancelOffset.value = 0f
            },
            onStop = {
                val result = audioRecorder.stopRecording()
                isRecordingState.value = false
                recordingCancelOffset.value = 0f
                result?.let { (file, duration) ->
                    viewModel.sendVoiceMessage(file, duration)
                }
            },
            onOffsetChange = { offset ->
                recordingCancelOffset.value = offset
                if (offset < -150f) {
                    // An offset below -150, such as -160, cancels the same way the cancel callback
                    // does, while -100 only stores the offset for display.
                    audioRecorder.cancelRecording()
                    isRecordingState.value = false
                    // Zeroing here overwrites the offset just stored above, so the bar does not
                    // reopen at the cancel threshold.
                    recordingCancelOffset.value = 0f
                }
            }
        )
    } else {
        // The AI bar shows its busy state only when a local action is pending and the NLP state
        // reports loading. Each AI callback records the action and the original text before
        // calling processCurrentAction, so processing sees the current message. Improve also fixes
        // the style to CASUAL.
        Column {
            // Smart quick replies above input
            if (messageText.value.isEmpty()) {
                // Suggestions appear only while the field is exactly empty. Picking one fills the
                // field and clears the suggestions, and the non-empty text then hides this bar.
                SmartRepliesBar(
                    suggestions = nlpUiState.smartReplies,
                    onReplySelected = { text ->
                        messageText.value = text
                        nlpViewModel.clearSmartReplies()
                    }
                )
            }

            // AI Quick Bar
            AIQuickBar(
                messageText = messageText.value,
                isProcessing = processingAction.value != null && nlpUiState.isLoading,
                onCorrect = {
                    processingAction.value = NLPViewModel.AIAction.CORRECT
                    nlpViewModel.setOriginalText(messageText.value)
                    nlpViewModel.selectAction(NLPViewModel.AIAction.CORRECT)
                    nlpViewModel.processCurrentAction()
                },
                onImprove = {
                    processingAction.value = NLPViewModel.AIAction.IMPROVE
                    nlpViewModel.setOriginalText(messageText.value)
                    nlpViewModel.selectAction(NLPViewModel.AIAction.IMPROVE)
                    nlpViewModel.selectStyle(NLPManager.ImprovementStyle.CASUAL)
                    nlpViewModel.processCurrentAction()
                },
                onOpenFullAI = { showAiSheet.value = true }
            )

            // Icons and spacer keep their natural width, and the weighted text field takes
            // whatever width remains in the row.
            Row(
                modifier = Modifier
                    .padding(8.dp)
                    .fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Only raises a shared flag. No menu is opened from this function.
                IconButton(onClick = {
                    showAttachmentMenu.value = true
                }) {
                    Icon(Icons.Default.AttachFile, "Attach")
                }

                // Same as the attachment button: it only sets the location-sheet flag.
                IconButton(onClick = {
                    showLocationSheet.value = true
                }) {
                    Icon(Icons.Default.LocationOn, "Location")
                }

                // Every keystroke updates the shared text and is also forwarded to
                // viewModel.onTextChanged. maxLines caps the field's visible height at four lines.
                OutlinedTextField(
                    value = messageText.value,
                    onValueChange = { text ->
                        messageText.value = text
                        viewModel.onTextChanged(text)
                    },
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(textFieldFocusRequester),
                    placeholder = { Text("Message") },
                    maxLines = 4,
                    shape = RoundedCornerShape(24.dp)
                )

                // Fixed gap between the text field and the send or mic button.
                Spacer(Modifier.width(8.dp))

                // The test uses isNotBlank while the smart-replies check uses isEmpty. With text
                // such as "  ", the mic button shows and smart replies are hidden.
                if (messageText.value.isNotBlank()) {
                    // The button sends or edits the untrimmed text and then clears the field in
                    // both cases.
                    FilledIconButton(
                        onClick = {
                            val toEdit = editingMessage.value
                            if (toEdit != null) {
                                // When a message is being edited, the text replaces that message's
                                // content by id instead of creating a new message.
                                viewModel.editMessage(toEdit.id, messageText.value)
                                // Clearing the editing state returns the button to send mode for
                                // the next message.
                                editingMessage.value = null
                            } else {
                                // A new message is sent with the field's text exactly as typed.
                                viewModel.sendMessage(messageText.value)
                            }
                            messageText.value = ""
                        }
                    ) {
                        // Icon and description both follow editingMessage: Edit and "Save" while
                        // editing, Send and "Send" otherwise.
                        Icon(
                            if (editingMessage.value != null) Icons.Default.Edit else Icons.Default.Send,
                            if (editingMessage.value != null) "Save" else "Send"
                        )
                    }
                } else {
                    // Tap-to-record: first tap shows hint tooltip, second tap starts recording
                    FilledIconButton(
                        onClick = {
                            if (recordingHintShown || showRecordingHint.value) {
                                // Second tap or hint already seen — start recording
                                if (audioRecorder.hasRecordPermission()) {
                                    // The flag takes startRecording's result, so a failed start
                                    // leaves the text branch in place.
                                    val started = audioRecorder.startRecording()
                                    isRecordingState.value = started
                                } else {
                                    // Only requests the permission; recording is not started on
                                    // this tap, so another tap is needed once permission is
                                    // granted.
                                    permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                                }
                            } else {
                                // First tap — show hint
                                showRecordingHint.value = true
                            }
                        }
                    ) {
                        // The mic button runs the two-step flow: a first tap shows the hint, and
                        // later taps start recording or ask for permission.
                        Icon(Icons.Default.Mic, "Record voice")
                    }
                }
            }
        }
    }
}
