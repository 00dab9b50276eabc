package com.jalvodor.messenger.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledIconToggleButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.GroupCallStatus

/**
 * Group call of [groupId]: who has joined, how long it runs, mute and speaker, joining a call
 * this device is invited to, leaving the call and (for the one who started it) ending it for
 * everyone. [onBack] is called once this device is out of the call, or on the back gesture (the
 * call then goes on).
 */
@Composable
fun GroupCallScreen(
    groupId: String,
    onBack: () -> Unit,
    viewModel: GroupCallViewModel = hiltViewModel()
) {
    val session by viewModel.groupCallState.collectAsState()
    val group by viewModel.group.collectAsState()
    val isMuted by viewModel.isMuted.collectAsState()
    val isSpeakerOn by viewModel.isSpeakerOn.collectAsState()
    val duration by viewModel.callDuration.collectAsState()
    val myPublicKey by viewModel.myPublicKey.collectAsState()

    BackHandler(onBack = onBack)

    LaunchedEffect(session?.status) {
        if (session?.status == GroupCallStatus.ENDED) onBack()
    }

    val current = session
    Column(
        Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(top = 48.dp)) {
            Text(
                current?.groupName ?: group?.name ?: stringResource(R.string.group_call_title),
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
            Text(
                when (current?.status) {
                    GroupCallStatus.ACTIVE -> "%02d:%02d".format(duration / 60, duration % 60)
                    GroupCallStatus.RINGING -> stringResource(R.string.group_call_ringing)
                    else -> stringResource(R.string.group_call_ended)
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (current != null) {
                Spacer(Modifier.height(8.dp))
                // The joined set counts everyone but this device, which is always in the call.
                Text(
                    stringResource(
                        R.string.group_call_participants,
                        current.joinedParticipants.size + 1,
                        (current.participants + current.initiatorKey).distinct().size
                    ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                FilledIconToggleButton(checked = isMuted, onCheckedChange = { viewModel.toggleMute() }) {
                    Icon(if (isMuted) Icons.Default.MicOff else Icons.Default.Mic, stringResource(R.string.group_call_mute))
                }
                FilledIconToggleButton(checked = isSpeakerOn, onCheckedChange = { viewModel.toggleSpeaker() }) {
                    Icon(if (isSpeakerOn) Icons.Default.VolumeUp else Icons.Default.VolumeDown, stringResource(R.string.group_call_speaker))
                }
            }
            Spacer(Modifier.height(32.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                OutlinedButton(onClick = { viewModel.leaveCall() }) {
                    Text(stringResource(R.string.group_call_leave))
                }
                // An invite rings until this device joins (or leaves, which declines it).
                if (current != null && current.status == GroupCallStatus.RINGING && current.initiatorKey != myPublicKey) {
                    Button(onClick = { viewModel.joinCall() }) {
                        Text(stringResource(R.string.group_call_join))
                    }
                }
                if (current != null && current.initiatorKey == myPublicKey) {
                    Button(
                        onClick = { viewModel.endCallForAll() },
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
                    ) {
                        Icon(Icons.Default.CallEnd, null)
                        Text(stringResource(R.string.group_call_end_for_all), Modifier.padding(start = 8.dp))
                    }
                }
            }
        }
    }
}
