/*
 * Lays out the recording bar as two rows: a scrolling row of voice effect chips, and a row with
 * cancel, the elapsed time, a waveform and send. The bar holds no recording state of its own.
 * Duration, amplitudes, the chosen effect and the drag offset all come from the caller, and every
 * tap or drag is only reported back through a callback. The drag handler keeps a running offset
 * per gesture, clamped so it never goes above zero. The offset is reported on every move and reset
 * to zero on release. The row is then moved by the cancelOffset the caller passes back, not by the
 * local value.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.audio.VoiceEffectProcessor
import com.jalvodor.messenger.ui.theme.OSHIPurple
import kotlin.math.roundToInt

/**
 * Shown in place of the text input while a voice message records: the elapsed time, the live
 * waveform, the voice effects to choose from, cancel and send. Dragging the bar sideways reports
 * the drag offset through [onOffsetChange] (the caller cancels past its limit).
 */
@Composable
fun VoiceRecordingBar(
    recordingDuration: Long,
    amplitudes: List<Float>,
    cancelOffset: Float,
    selectedEffect: VoiceEffectProcessor.VoiceEffect,
    availableEffects: List<VoiceEffectProcessor.VoiceEffect>,
    onEffectSelected: (VoiceEffectProcessor.VoiceEffect) -> Unit,
    onCancel: () -> Unit,
    onStop: () -> Unit,
    onOffsetChange: (Float) -> Unit
) {
    Column(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
        // Horizontal scrolling lets an effect list wider than the bar scroll instead of squeezing
        // the chips.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A chip is marked by equality with selectedEffect. A tap only reports the choice, and
            // the mark moves once the caller passes the new effect back.
            availableEffects.forEach { effect ->
                FilterChip(
                    selected = effect == selectedEffect,
                    onClick = { onEffectSelected(effect) },
                    label = { Text(effect.displayName) }
                )
            }
        }
        // The offset comes from the caller's cancelOffset, rounded to whole pixels. pointerInput
        // is keyed on Unit, so the gesture block starts once and lives across recompositions. That
        // is why the running offset is a local variable inside it.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(cancelOffset.roundToInt(), 0) }
                .pointerInput(Unit) {
                    // This value starts at zero. The end and cancel handlers set it back to zero
                    // and report 0, so letting go always snaps the row back.
                    var offset = 0f
                    // coerceAtMost(0f) keeps the total at or below zero, so only leftward drags
                    // count. For example, a drag of -30 px reports -30, and a following +50 px
                    // gives 20, which is clamped and reported as 0.
                    detectHorizontalDragGestures(
                        onDragEnd = { offset = 0f; onOffsetChange(0f) },
                        onDragCancel = { offset = 0f; onOffsetChange(0f) }
                    ) { _, dragAmount ->
                        offset = (offset + dragAmount).coerceAtMost(0f)
                        // The offset is reported on every drag event, so the caller can react
                        // while the finger is still moving.
                        onOffsetChange(offset)
                    }
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onCancel) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.chat_recording_cancel))
            }
            // The duration is in milliseconds and is cut down by integer division. For example, 75
            // 400 ms gives 75 s, which shows as "1:15".
            val seconds = recordingDuration / 1000
            Text(
                text = "%d:%02d".format(seconds / 60, seconds % 60),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge
            )
            Spacer(Modifier.width(8.dp))
            Canvas(modifier = Modifier.weight(1f).height(32.dp)) {
                // Only the newest 40 amplitudes are drawn. The slot width is always a fortieth of
                // the canvas, so fewer than 40 values fill the bar from the left rather than
                // stretching. With a 400 px canvas, each slot is 10 px, bar 0 sits at x = 5, and
                // each stroke is 6 px wide.
                val bars = amplitudes.takeLast(40)
                if (bars.isNotEmpty()) {
                    val step = size.width / 40
                    bars.forEachIndexed { i, amplitude ->
                        val h = (amplitude.coerceIn(0f, 1f) * size.height).coerceAtLeast(2f)
                        val x = i * step + step / 2
                        drawLine(
                            color = OSHIPurple,
                            start = Offset(x, (size.height - h) / 2),
                            end = Offset(x, (size.height + h) / 2),
                            strokeWidth = step * 0.6f
                        )
                    }
                }
            }
            Spacer(Modifier.width(8.dp))
            // The send button calls onStop, so finishing the recording is left to the caller.
            FilledIconButton(onClick = onStop) {
                Icon(Icons.Default.Send, contentDescription = stringResource(R.string.chat_recording_send))
            }
        }
    }
}
