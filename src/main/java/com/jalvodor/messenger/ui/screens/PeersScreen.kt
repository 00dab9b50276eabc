/*
 * Collects the connected peers, the discovered peers, the ids of dropped peers and the mesh status
 * from the view model, and shows them in one LazyColumn. The list has a status header, a message
 * when all three lists are empty, then the connected, nearby and disconnected sections in that
 * order. Each row's tap handler is built from callbacks remembered on the view model: disconnect
 * for connected peers, connect for nearby ones, and reconnect by id for dropped ones. peerSection
 * serves the first two sections, and its moreFollow flag carries dividers across section borders
 * so that only the last row of the whole list has none.
 */
package com.jalvodor.messenger.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.mesh.MeshPeer
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIOrange
import com.jalvodor.messenger.ui.viewmodel.MeshStatus
import com.jalvodor.messenger.ui.viewmodel.PeerStatus
import com.jalvodor.messenger.ui.viewmodel.PeersViewModel

/**
 * Peers of the local mesh: connected ones (tap to disconnect), nearby ones (tap to connect) and
 * dropped ones (tap to reconnect), under a line telling the mesh's state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PeersScreen(viewModel: PeersViewModel = hiltViewModel()) {
    val connectedPeers by viewModel.connectedPeers.collectAsState()
    val discoveredPeers by viewModel.discoveredPeers.collectAsState()
    val disconnectedPeerIds by viewModel.disconnectedPeerIds.collectAsState()
    val meshStatus by viewModel.meshStatus.collectAsState()
    // These callbacks are remembered on the view model, so the same instances reach the row
    // actions and the rows' remember keys stay equal across recompositions.
    val onDisconnectPeer: (MeshPeer) -> Unit = remember(viewModel) { { viewModel.disconnectPeer(it) } }
    val onConnectPeer: (MeshPeer) -> Unit = remember(viewModel) { { viewModel.connectPeer(it) } }
    val onReconnectPeer: (String) -> Unit = remember(viewModel) { { viewModel.reconnectPeer(it) } }

    Scaffold(topBar = { TopAppBar(title = { Text(stringResource(R.string.peers_title)) }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            // The count shown in the header is the size of the connected list.
            item { MeshStatusHeader(meshStatus, connectedPeers.size) }
            // The "none" message appears only when all three collections are empty; the status
            // header still shows above it.
            if (connectedPeers.isEmpty() && discoveredPeers.isEmpty() && disconnectedPeerIds.isEmpty()) {
                item {
                    Text(
                        stringResource(R.string.peers_none),
                        Modifier.fillMaxWidth().padding(32.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // moreFollow is true when a later section will have rows, so the last connected row
            // keeps its divider; for example, 2 connected peers and 1 nearby peer give 2 dividers
            // in this section.
            peerSection(
                R.string.peers_connected, connectedPeers, PeerStatus.CONNECTED,
                moreFollow = discoveredPeers.isNotEmpty() || disconnectedPeerIds.isNotEmpty()
            ) { DisconnectPeerAction(onDisconnectPeer, it) }
            // Only the disconnected section comes after the nearby one, so only it decides whether
            // the last nearby row gets a divider.
            peerSection(
                R.string.peers_nearby, discoveredPeers, PeerStatus.NEARBY,
                moreFollow = disconnectedPeerIds.isNotEmpty()
            ) { ConnectPeerAction(onConnectPeer, it) }
            if (disconnectedPeerIds.isNotEmpty()) {
                // The ids are copied to a list for access by index, in the collection's iteration
                // order.
                val ids = disconnectedPeerIds.toList()
                item { SectionTitle(stringResource(R.string.peers_disconnected)) }
                // Keys start with "disconnected-", while peerSection prefixes keys with the
                // status, so a peer id that appears in two sections never repeats a key.
                items(count = ids.size, key = { "disconnected-${ids[it]}" }) { index ->
                    val peerId = ids[index]
                    // The reconnect handler is remembered per id, so it is only rebuilt when the
                    // callback or the id changes.
                    DisconnectedPeerRow(peerId, remember(onReconnectPeer, peerId) { ReconnectPeerAction(onReconnectPeer, peerId) })
                    // Divider after every disconnected peer except the last one
                    if (peerId != disconnectedPeerIds.last()) {
                        PeerDivider()
                    }
                }
            }
        }
    }
}

/** A titled section of peers; a divider follows each row but the very last of the whole list. */
private fun LazyListScope.peerSection(
    @StringRes title: Int,
    peers: List<MeshPeer>,
    status: PeerStatus,
    moreFollow: Boolean,
    action: (MeshPeer) -> () -> Unit
) {
    // An empty list adds nothing, not even the section title.
    if (peers.isEmpty()) return
    item { SectionTitle(stringResource(title)) }
    // The key combines the status with the peer id, so a peer listed in two sections gets two
    // distinct keys; the content type is the section's status.
    items(
        count = peers.size,
        key = PeerKeyFunction({ "$status-${it.id}" }, peers),
        contentType = PeerContentTypeFunction({ status }, peers)
    ) { index ->
        val peer = peers[index]
        // action(peer) is remembered on the peer and the status, so a recomposition reuses the
        // handler while the peer is unchanged.
        PeerRow(peer, status, remember(peer, status) { action(peer) })
        // The row gets a divider unless it equals the section's last peer and no section follows;
        // for example, 3 peers with moreFollow false give dividers after rows 1 and 2 only.
        if (peer != peers.last() || moreFollow) {
            PeerDivider()
        }
    }
}

@Composable
private fun MeshStatusHeader(status: MeshStatus, connectedCount: Int) {
    // Each status picks a colour and a text together; only CONNECTED formats the connected count
    // into its string.
    val (color, text) = when (status) {
        MeshStatus.CONNECTED -> OSHIGreen to stringResource(R.string.peers_status_connected, connectedCount)
        MeshStatus.PEERS_FOUND -> BrandColor to stringResource(R.string.peers_status_found)
        MeshStatus.SEARCHING -> OSHIOrange to stringResource(R.string.peers_status_searching)
        MeshStatus.OFFLINE -> MaterialTheme.colorScheme.onSurfaceVariant to stringResource(R.string.peers_status_offline)
    }
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Wi-Fi-off icon is used only for OFFLINE; every other status shows the Wi-Fi icon in
        // its colour.
        Icon(if (status == MeshStatus.OFFLINE) Icons.Default.WifiOff else Icons.Default.Wifi, null, tint = color)
        Spacer(Modifier.width(12.dp))
        Text(text, color = color, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        color = BrandColor, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun PeerDivider() {
    // The 56dp start padding is the row's 16dp padding plus the 40dp avatar, so the divider begins
    // at the avatar's right edge.
    HorizontalDivider(Modifier.padding(start = 56.dp), color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
}

/** A connected or nearby peer: initials, name, and what a tap does. */
@Composable
fun PeerRow(peer: MeshPeer, status: PeerStatus, onClick: () -> Unit) {
    // The dot colour follows the status: green for connected, orange for nearby, the muted theme
    // colour otherwise.
    val statusColor = when (status) {
        PeerStatus.CONNECTED -> OSHIGreen
        PeerStatus.NEARBY -> OSHIOrange
        PeerStatus.DISCONNECTED -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).background(BrandColor.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
            // Uses the first two characters of the name, uppercased; a one-character name shows
            // one letter and an empty name shows nothing.
            Text(peer.displayName.take(2).uppercase(), color = BrandColor, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(peer.displayName, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Connected peers show the disconnect hint; all other statuses show the connect hint.
            Text(
                stringResource(if (status == PeerStatus.CONNECTED) R.string.peers_tap_to_disconnect else R.string.peers_tap_to_connect),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
            )
        }
        Box(Modifier.size(8.dp).background(statusColor, CircleShape))
    }
}

/** A peer that dropped, known only by its key: tap to dial it again. */
@Composable
fun DisconnectedPeerRow(peerId: String, onClick: () -> Unit) {
    // Same layout as PeerRow but in grey, built from the id alone, and without a status dot.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).background(Color.Gray.copy(alpha = 0.15f), CircleShape), contentAlignment = Alignment.Center) {
            // The first two characters of the id, uppercased, stand in for initials.
            Text(peerId.take(2).uppercase(), color = Color.Gray, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Shortens the id to its first 6 and last 4 characters, so a 64-character id shows as
            // 13 characters; an id shorter than 10 characters repeats some of its characters, for
            // example "abcdefgh" shows as "abcdef...efgh".
            Text("${peerId.take(6)}...${peerId.takeLast(4)}", fontWeight = FontWeight.Medium)
            Text(stringResource(R.string.peers_tap_to_reconnect), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}
