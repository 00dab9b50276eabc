/*
 * Draws a full-screen lock panel with a fingerprint icon, a subtitle and one button, all centred
 * in a column. It holds no state and starts no prompt itself: pressing the button only invokes
 * onUnlock, so running the biometric check and removing this screen are up to the caller.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple

/**
 * Shown in place of the app's content while the biometric lock holds it (after a failed or
 * cancelled prompt too); [onUnlock] asks for the biometric again.
 */
@Composable
fun BiometricLockScreen(onUnlock: () -> Unit) {
    // The Surface paints the whole screen in the theme background, and the column inside centres
    // its children both ways.
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // contentDescription is null, so accessibility services skip the icon and announce
            // only the subtitle and the button.
            Icon(Icons.Default.Fingerprint, contentDescription = null, tint = OSHIPurple, modifier = Modifier.size(72.dp))
            Spacer(modifier = Modifier.height(16.dp))
            // The subtitle reuses the settings screen's biometric string, so editing that resource
            // changes both places.
            Text(stringResource(R.string.settings_biometric_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(24.dp))
            Button(onClick = onUnlock) { Text(stringResource(R.string.biometric_unlock)) }
        }
    }
}
