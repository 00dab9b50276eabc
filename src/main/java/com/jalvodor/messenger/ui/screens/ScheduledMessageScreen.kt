package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import com.jalvodor.messenger.service.MessageTone
import com.jalvodor.messenger.service.ScheduledMessage
import com.jalvodor.messenger.service.ScheduledMessageStatus

/**
 * Scheduled messages: what waits to be sent (and what was sent, failed or cancelled), and a
 * dialog to write a new one, optionally from a suggestion in the chosen tone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScheduledMessageScreen(
    onBack: () -> Unit,
    viewModel: ScheduledMessageViewModel = hiltViewModel()
) {
    val messages by viewModel.messages.collectAsState()
    var showNew by remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_scheduled_messages)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.a11y_go_back_button))
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showNew = true }) {
                Icon(Icons.Filled.Add, contentDescription = stringResource(R.string.account_scheduled_message_new))
            }
        }
    ) { padding ->
        if (messages.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.account_scheduled_messages_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(messages.sortedBy { it.scheduledTime }, key = { it.id }) { message ->
                    ScheduledMessageRow(message, onCancel = { viewModel.cancel(message.id) })
                }
            }
        }
    }

    if (showNew) {
        NewScheduledMessageDialog(
            suggest = viewModel::generateSuggestion,
            onDismiss = { showNew = false },
            onSchedule = { recipient, content, time, tone, isAi ->
                viewModel.schedule(recipient, content, time, tone, isAi)
                showNew = false
            },
        )
    }
}

@Composable
private fun ScheduledMessageRow(message: ScheduledMessage, onCancel: () -> Unit) {
    Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(message.content, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(message.recipientPublicKey, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
                Text(
                    "${formatScheduleTime(message.scheduledTime)} · ${message.status.name}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            if (message.status == ScheduledMessageStatus.PENDING) {
                TextButton(onClick = onCancel) { Text(stringResource(R.string.account_cancel)) }
            }
        }
    }
}

@Composable
private fun NewScheduledMessageDialog(
    suggest: (MessageTone) -> String,
    onDismiss: () -> Unit,
    onSchedule: (String, String, Long, MessageTone, Boolean) -> Unit,
) {
    var recipient by remember { mutableStateOf("") }
    var content by remember { mutableStateOf("") }
    var tone by remember { mutableStateOf(MessageTone.CASUAL) }
    var isAiGenerated by remember { mutableStateOf(false) }
    var whenText by remember { mutableStateOf(formatScheduleTime(System.currentTimeMillis() + 60 * 60 * 1000L)) }
    val time = parseScheduleTime(whenText)

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.account_scheduled_message_new)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = recipient,
                    onValueChange = { recipient = it.trim() },
                    label = { Text(stringResource(R.string.account_recipient_key)) },
                    singleLine = true,
                )
                Text(stringResource(R.string.account_scheduled_message_tone), fontWeight = FontWeight.SemiBold)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    MessageTone.entries.forEach { option ->
                        FilterChip(
                            selected = tone == option,
                            onClick = { tone = option },
                            label = { Text(option.name.lowercase().replaceFirstChar { it.uppercase() }) },
                        )
                    }
                }
                OutlinedTextField(
                    value = content,
                    onValueChange = {
                        content = it
                        isAiGenerated = false
                    },
                    label = { Text(stringResource(R.string.account_scheduled_message_content)) },
                    trailingIcon = {
                        IconButton(onClick = {
                            content = suggest(tone)
                            isAiGenerated = true
                        }) {
                            Icon(Icons.Filled.AutoAwesome, contentDescription = stringResource(R.string.account_scheduled_message_suggest))
                        }
                    },
                )
                OutlinedTextField(
                    value = whenText,
                    onValueChange = { whenText = it },
                    label = { Text(stringResource(R.string.account_when)) },
                    isError = time == null,
                    supportingText = { if (time == null) Text(stringResource(R.string.account_when_invalid)) },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { if (time != null) onSchedule(recipient, content, time, tone, isAiGenerated) },
                enabled = recipient.isNotBlank() && content.isNotBlank() && time != null,
            ) { Text(stringResource(R.string.account_save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.account_cancel)) } },
    )
}
