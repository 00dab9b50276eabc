/*
 * Holds the three overlays a chat screen opens: a location bottom sheet, a confirmation before
 * resetting the secure session, and a dialog that shows the contact's key as a QR code. The
 * location sheet reads the live-sharing state from the view model's location manager and the
 * contact key from the view model. Every send or start action goes through one permission gate,
 * which either runs the action and closes the sheet or asks for fine location. The two dialogs
 * keep no state of their own: the caller decides when to show them, and every close reaches it
 * through onDismiss.
 */
package com.jalvodor.messenger.ui.screens

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.network.location.LiveDuration
import com.jalvodor.messenger.ui.viewmodel.ChatViewModel

/**
 * The chat's location sheet: the current location sent once, or shared live for one of the
 * [LiveDuration]s; while this conversation gets the live share, the sheet offers to stop it.
 * Without location permission a tap asks for it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatLocationSheet(viewModel: ChatViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val manager = viewModel.locationSharingManager
    // These three flows are collected so the sheet recomposes when a live share starts or stops or
    // when the contact key changes. Together they decide which of the two blocks below is shown.
    val isLiveSharing by manager.isLiveSharing.collectAsState()
    val liveConversation by manager.liveShareConversationId.collectAsState()
    val contactKey by viewModel._publicKey.collectAsState()
    // The result callback is empty, so granting the permission does not rerun the action that was
    // tapped. The sheet stays open and the user taps the option again.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // Both location actions share this handler. The toast fills the string's placeholder with the
    // exception message, and that message can be null.
    val onFailure: (Throwable) -> Unit = { e ->
        Toast.makeText(context, context.getString(R.string.chat_location_unavailable, e.message), Toast.LENGTH_SHORT).show()
    }
    // This gate wraps every location action. With permission, the action runs and the sheet closes
    // right after it. Without permission, only the system request is launched and the sheet stays
    // open.
    val withPermission: (() -> Unit) -> Unit = { action ->
        if (manager.hasLocationPermission()) {
            action()
            onDismiss()
        } else {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            TextButton(onClick = { withPermission { viewModel.shareCurrentLocation(onFailure) } }) {
                Icon(Icons.Default.LocationOn, contentDescription = null)
                Text(stringResource(R.string.chat_location_send_current), modifier = Modifier.padding(start = 12.dp))
            }
            // Stop is offered only when a live share is running and it belongs to this chat,
            // matched by the contact's public key. A share running for another conversation shows
            // the duration list here instead.
            if (isLiveSharing && liveConversation == contactKey) {
                TextButton(onClick = { viewModel.stopLiveLocation(); onDismiss() }) {
                    Icon(Icons.Default.Stop, contentDescription = null)
                    Text(stringResource(R.string.chat_location_stop_live), modifier = Modifier.padding(start = 12.dp))
                }
            } else {
                Text(
                    stringResource(R.string.chat_location_share_live),
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier.padding(start = 12.dp, top = 8.dp)
                )
                // One button is drawn per LiveDuration, in declaration order, and each passes its
                // own duration to startLiveLocation.
                LiveDuration.entries.forEach { duration ->
                    TextButton(onClick = { withPermission { viewModel.startLiveLocation(duration, onFailure) } }) {
                        Text(duration.displayName, modifier = Modifier.padding(start = 36.dp))
                    }
                }
            }
        }
    }
}

/** Asks before [ChatViewModel.resetSecureSession] starts the session with [contactName] anew. */
@Composable
internal fun ResetSessionDialog(contactName: String, onReset: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.chat_menu_reset_session)) },
        text = { Text(stringResource(R.string.chat_reset_session_text, contactName)) },
        confirmButton = { TextButton(onClick = { onReset(); onDismiss() }) { Text(stringResource(R.string.chat_reset_session_action)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_cancel)) } }
    )
}

/** The contact's public key as a QR code, drawn as the QR screen draws the user's own. */
@Composable
internal fun ContactQrDialog(contactName: String, publicKey: String, onDismiss: () -> Unit) {
    // The bitmap is keyed on publicKey, so the 512-pixel code is built once per key rather than on
    // every recomposition. It is then drawn scaled into a 240 dp square.
    val qr = remember(publicKey) { qrCodeBitmap(publicKey, 512) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(contactName) },
        text = {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                Image(
                    bitmap = qr.asImageBitmap(),
                    contentDescription = stringResource(R.string.chat_menu_view_qr),
                    modifier = Modifier.size(240.dp).background(Color.White)
                )
                Text(publicKey, fontSize = 12.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 12.dp))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.chat_close)) } }
    )
}
