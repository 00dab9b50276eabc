/*
 * Draws the launch screen MainContent shows while its view model loads: a lock icon, the app name,
 * a tagline and a spinner, stacked as one centred column.
 */
package com.jalvodor.messenger.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple

/** Splash shown while the stored identity loads. */
@Composable
fun OSHILaunchScreen() {
    // Centring on both axes keeps the whole group in the middle of the screen whatever its size.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Default.Lock, contentDescription = null, tint = OSHIPurple, modifier = Modifier.size(72.dp))
        Spacer(modifier = Modifier.height(16.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.launch_tagline), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The wider gap sets the spinner apart from the text above it.
        Spacer(modifier = Modifier.height(24.dp))
        // With no progress value given, the indicator spins until MainContent replaces this
        // screen.
        CircularProgressIndicator(color = OSHIPurple)
    }
}
