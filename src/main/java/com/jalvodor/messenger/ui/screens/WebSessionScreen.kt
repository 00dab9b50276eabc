/*
 * Draws the web-session screen from three flows of WebSessionViewModel: the connection state, the
 * linked sessions and the pairing QR bitmap. Every recomposition rebuilds one lazy column whose
 * items depend on those values. The status line is always shown. The QR code and link button
 * appear only while no browser is connected, the session list appears when there is one, and an
 * end-all button appears when there is anything to end. Buttons call back into the view model
 * (linkBrowser, terminateSession, terminateAllSessions), and the resulting state comes back
 * through the same flows. ConnectionStatus and WebSessionRow are the two pieces the column is
 * built from.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.web.WebConnectionState
import com.jalvodor.messenger.network.web.WebSession
import com.jalvodor.messenger.ui.viewmodel.WebSessionViewModel

/**
 * Web sessions: the pairing code a browser scans to link itself, the connection state, and the
 * linked browser sessions with log-out actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WebSessionScreen(
    onBack: () -> Unit,
    viewModel: WebSessionViewModel = hiltViewModel()
) {
    // collectAsState turns each flow into Compose state, so any new value recomposes the screen
    // with it.
    val connection by viewModel.connectionState.collectAsState()
    val sessions by viewModel.activeSessions.collectAsState()
    val qr by viewModel.pairingQr.collectAsState()

    Scaffold(
        topBar = { BackTopAppBar(stringResource(R.string.account_web_title), onBack) }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { ConnectionStatus(connection) }
            // While a browser is connected the pairing block is left out; Connecting, Error and
            // Disconnected all show it.
            if (connection !is WebConnectionState.Connected) {
                // The QR image and its hint appear only once the view model has a bitmap; until
                // then the link button stands alone.
                qr?.let { bitmap ->
                    item {
                        // Modifier order matters: clip comes before background, so the white
                        // backing behind the code is drawn with the rounded corners too.
                        Image(
                            bitmap = bitmap.asImageBitmap(),
                            contentDescription = stringResource(R.string.account_web_pair_hint),
                            modifier = Modifier.size(240.dp).clip(RoundedCornerShape(12.dp)).background(Color.White),
                        )
                    }
                    item { Text(stringResource(R.string.account_web_pair_hint), textAlign = TextAlign.Center) }
                }
                item {
                    // Disabled only while connecting; in Error and Disconnected it stays enabled,
                    // so linking can be tried again.
                    Button(
                        onClick = { viewModel.linkBrowser() },
                        enabled = connection !is WebConnectionState.Connecting,
                    ) { Text(stringResource(R.string.account_web_link)) }
                }
            }
            if (sessions.isNotEmpty()) {
                item {
                    Text(
                        stringResource(R.string.account_web_sessions),
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Keying rows by sessionId lets the list keep each row's identity as sessions are
                // added or removed, so an end tap stays with the session it was drawn for.
                items(sessions, key = { it.sessionId }) { session ->
                    WebSessionRow(session, onEnd = { viewModel.terminateSession(session.sessionId) })
                }
            }
            // Shown when there are listed sessions or a live connection, so a connected browser
            // can be ended even while the session list is still empty.
            if (sessions.isNotEmpty() || connection is WebConnectionState.Connected) {
                item {
                    OutlinedButton(onClick = { viewModel.terminateAllSessions() }) {
                        Text(stringResource(R.string.account_web_end_all), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}

@Composable
private fun ConnectionStatus(state: WebConnectionState) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // One branch per connection state: only Connecting adds a progress spinner before its
        // text, and Connected fills the format string with the session's device name and OS.
        when (state) {
            is WebConnectionState.Connecting -> {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.account_web_connecting))
            }
            is WebConnectionState.Connected -> Text(
                stringResource(R.string.account_web_connected, state.session.deviceName, state.session.deviceOS),
                fontWeight = FontWeight.SemiBold,
            )
            is WebConnectionState.Error -> Text(
                stringResource(R.string.account_web_error, state.message),
                color = MaterialTheme.colorScheme.error,
            )
            is WebConnectionState.Disconnected -> Text(
                stringResource(R.string.account_web_disconnected),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun WebSessionRow(session: WebSession, onEnd: () -> Unit) {
    Card(shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Decorative icon: the device name beside it already says what the row stands for.
            Icon(Icons.Filled.Computer, contentDescription = null)
            // weight(1f) gives the text column the width left over, which pushes the end button to
            // the row's right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("${session.deviceName} · ${session.deviceOS}", fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                // lastActive is turned into text by formatScheduleTime.
                Text(formatScheduleTime(session.lastActive), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(onClick = onEnd) { Text(stringResource(R.string.account_web_end)) }
        }
    }
}
