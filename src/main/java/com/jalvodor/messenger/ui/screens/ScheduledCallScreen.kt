/*
 * Lists scheduled calls from ScheduledCallViewModel and lets the user plan a new one. Each
 * ScheduledCallRow shows time, peer and status, plus the actions that status allows; accept,
 * decline or cancel go back to the view model by event id. NewScheduledCallDialog collects a peer
 * key, a time checked through parseScheduleTime and a video flag. The screen hides the dialog
 * after handing those three values to create.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.ScheduledCallManager
import com.jalvodor.messenger.ui.viewmodel.ScheduledCallViewModel

/**
 * Scheduled calls: the planned calls with their state, answers to calls others planned, and a
 * dialog to plan a new one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduledCallScreen(
    onBack: () -> Unit,
    viewModel: ScheduledCallViewModel = hiltViewModel()
) {
    val calls by viewModel.scheduledCalls.collectAsState()
    val contactNames by viewModel.contactNames.collectAsState()
    // Dialog visibility lives here: the scaffold's add action sets it, and both dismiss and create
    // clear it.
    var showNew by remember { mutableStateOf(false) }

    ListScreenScaffold(
        title = stringResource(R.string.settings_scheduled_calls),
        onBack = onBack,
        isEmpty = calls.isEmpty(),
        emptyText = stringResource(R.string.account_scheduled_calls_empty),
        onAdd = { showNew = true },
        addLabel = stringResource(R.string.account_scheduled_call_new),
    ) {
        // Items are keyed by event id, so rows keep their identity when the list reorders or
        // changes. peerName resolves each event's peer against the collected contact names.
        items(calls, key = { it.id }) { event ->
            ScheduledCallRow(
                event = event,
                peerName = viewModel.peerName(event, contactNames),
                onRespond = { accept -> viewModel.respond(event.id, accept) },
                onCancel = { viewModel.cancel(event.id) },
            )
        }
    }

    if (showNew) {
        NewScheduledCallDialog(
            onDismiss = { showNew = false },
            onCreate = { peerKey, time, isVideo ->
                viewModel.create(peerKey, time, isVideo)
                showNew = false
            },
        )
    }
}

@Composable
private fun ScheduledCallRow(
    event: ScheduledCallManager.ScheduledCallEvent,
    peerName: String,
    onRespond: (Boolean) -> Unit,
    onCancel: () -> Unit,
) {
    // Only PENDING and CONFIRMED events count as open. Any other status shows the row with no
    // buttons at all.
    val open = event.status == ScheduledCallManager.CallEventStatus.PENDING ||
        event.status == ScheduledCallManager.CallEventStatus.CONFIRMED
    Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(if (event.isVideoCall) Icons.Filled.Videocam else Icons.Filled.Call, contentDescription = null)
            Column(modifier = Modifier.weight(1f)) {
                // The scheduled epoch millis are shown in formatScheduleTime's local pattern, to
                // the minute.
                Text(formatScheduleTime(event.scheduledTime), fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(peerName, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                // The status enum's constant name is shown as is, not as a localized label.
                Text(event.status.name, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
            // While the user's own answer is still PENDING, an open row offers accept and decline.
            // Once that answer is given, the same open event offers cancel instead.
            if (open && event.myResponse == ScheduledCallManager.ResponseStatus.PENDING) {
                TextButton(onClick = { onRespond(true) }) { Text(stringResource(R.string.account_scheduled_call_accept)) }
                TextButton(onClick = { onRespond(false) }) { Text(stringResource(R.string.account_scheduled_call_decline)) }
            } else if (open) {
                TextButton(onClick = onCancel) { Text(stringResource(R.string.account_cancel)) }
            }
        }
    }
}

@Composable
private fun NewScheduledCallDialog(
    onDismiss: () -> Unit,
    onCreate: (String, Long, Boolean) -> Unit,
) {
    // Every edit is trimmed on the way in, so spaces at either end of a pasted key are dropped and
    // the key sent to create never carries them.
    var peerKey by remember { mutableStateOf("") }
    // The default time is one hour ahead: 60 × 60 × 1000 = 3,600,000 ms added to now, then
    // formatted to the minute.
    var whenText by remember { mutableStateOf(formatScheduleTime(System.currentTimeMillis() + 60 * 60 * 1000L)) }
    var isVideo by remember { mutableStateOf(false) }
    // The time is parsed again on every recomposition against the current clock. A time that
    // passes while the dialog is open therefore turns invalid on the next recomposition.
    val time = parseScheduleTime(whenText)

    // The confirm handler checks time again so it can pass a non-null Long. The button itself is
    // enabled only with a non-blank key and a future time.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.account_scheduled_call_new)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = peerKey,
                    onValueChange = { peerKey = it.trim() },
                    label = { Text(stringResource(R.string.account_peer_key)) },
                    singleLine = true,
                )
                // The field shows its error state and hint whenever the text does not parse to a
                // future time.
                ScheduleTimeField(whenText, time != null) { whenText = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.account_scheduled_call_video), modifier = Modifier.weight(1f))
                    Switch(checked = isVideo, onCheckedChange = { isVideo = it })
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (time != null) onCreate(peerKey, time, isVideo) },
                enabled = peerKey.isNotBlank() && time != null,
            ) { Text(stringResource(R.string.account_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.account_cancel)) } },
    )
}
