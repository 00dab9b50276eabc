/*
 * Keeps call UI behind runtime permissions. It works out the needed set from showVideoControls,
 * checks it on entry and launches the system request once if anything is missing. The result picks
 * between content, a refusal message, or an empty screen while the request is pending. granted and
 * refused are remembered per value of showVideoControls, so turning video on resets both and asks
 * again for the larger set.
 */
package com.jalvodor.messenger.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.jalvodor.messenger.R

/**
 * Shows [content] once the call may use the microphone, and the camera as well when
 * [showVideoControls] is set; asks for whichever of them is not granted yet. When the user refuses,
 * a message and a button that calls [onBack] are shown instead.
 */
@Composable
fun CallPermissionGate(
    showVideoControls: Boolean,
    onBack: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on showVideoControls, so the array is rebuilt only when that flag flips.
    val permissions = remember(showVideoControls) {
        if (showVideoControls) arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        else arrayOf(Manifest.permission.RECORD_AUDIO)
    }
    // A lambda rather than a value, so every call re-reads the current grants, both at first
    // composition and after the request returns.
    val allGranted = {
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }
    var granted by remember(showVideoControls) { mutableStateOf(allGranted()) }
    var refused by remember(showVideoControls) { mutableStateOf(false) }
    // The result map is not read; every permission is checked again, so a partial grant such as
    // microphone yes and camera no leaves granted false and shows the refusal.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        granted = allGranted()
        refused = !granted
    }
    // Runs on entry and whenever showVideoControls changes; when everything is already granted no
    // request is launched.
    LaunchedEffect(showVideoControls) {
        if (!granted) launcher.launch(permissions)
    }

    // While the request is pending, neither branch matches and nothing is drawn.
    if (granted) {
        content()
    } else if (refused) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Text(
                stringResource(if (showVideoControls) R.string.call_permission_video_refused else R.string.call_permission_refused),
                style = MaterialTheme.typography.titleMedium,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(16.dp))
            Button(onClick = onBack) { Text(stringResource(R.string.call_permission_back)) }
        }
    }
}
