/*
 * A three-step first-run flow driven by one page index from 0 to 2. Pages 0 and 1 show text only,
 * and page 2 adds a field for the display name. A single button moves to the next page, and on the
 * last page it creates the identity from the trimmed name, then calls onComplete. A busy flag
 * disables the button and the field while creation runs. The view model is obtained by casting
 * LocalContext to ComponentActivity, so the screen must be hosted in such an activity.
 */
package com.jalvodor.messenger.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * First start: two pages that explain the app, then a display name, with which the identity
 * (key pairs) is created through [MainViewModel]. [onComplete] runs once it is stored. The view
 * model is the activity's, the one that loads the identity and starts the services.
 */
@Composable
fun OnboardingScreen(
    onComplete: () -> Unit,
    viewModel: MainViewModel = hiltViewModel(LocalContext.current as ComponentActivity)
) {
    // The index only ever grows, one step per button press, from 0 up to 2.
    val currentPage = remember { mutableStateOf(0) }
    // True while createIdentity runs; it disables the button and the name field so a second tap
    // cannot start a second creation.
    val isCreatingIdentity = remember { mutableStateOf(false) }
    val displayName = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // SpaceBetween puts the dots and the button at the bottom, and the weighted inner column takes
    // the remaining height for the page.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // Any index above 1 shows the name page; the button never moves the index past 2.
            when (currentPage.value) {
                0 -> OnboardingPage(Icons.Default.Lock, stringResource(R.string.onboarding_welcome_title), stringResource(R.string.onboarding_welcome_text))
                1 -> OnboardingPage(Icons.Default.Key, stringResource(R.string.onboarding_keys_title), stringResource(R.string.onboarding_keys_text))
                else -> {
                    OnboardingPage(Icons.Default.Person, stringResource(R.string.onboarding_name_title), stringResource(R.string.onboarding_name_text))
                    Spacer(modifier = Modifier.height(16.dp))
                    OutlinedTextField(
                        value = displayName.value,
                        onValueChange = { displayName.value = it },
                        label = { Text(stringResource(R.string.onboarding_name_label)) },
                        singleLine = true,
                        enabled = !isCreatingIdentity.value,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(vertical = 16.dp)) {
            // The count 3 must match the number of pages. The dot whose index equals the current
            // page is fully opaque and the others use 25% alpha.
            repeat(3) { page ->
                Box(
                    modifier = Modifier.size(8.dp).clip(CircleShape)
                        .background(if (page == currentPage.value) OSHIPurple else OSHIPurple.copy(alpha = 0.25f)),
                )
            }
        }
        Button(
            onClick = {
                if (currentPage.value < 2) {
                    currentPage.value += 1
                } else {
                    // The flag is set before the coroutine is launched, so the button is disabled
                    // on the next recomposition even before createIdentity starts.
                    isCreatingIdentity.value = true
                    scope.launch {
                        try {
                            // The name is trimmed, and the button is enabled only when it is not
                            // blank, so the trimmed name is never empty; for example, "  Night Owl
                            // " becomes "Night Owl".
                            viewModel.createIdentity(displayName.value.trim())
                            // onComplete runs only after createIdentity returns normally; if it
                            // throws, onComplete is skipped.
                            onComplete()
                        } finally {
                            // finally clears the flag after success, failure or cancellation, so
                            // the button and the field are usable again after an error.
                            isCreatingIdentity.value = false
                        }
                    }
                }
            },
            enabled = !isCreatingIdentity.value && (currentPage.value < 2 || displayName.value.isNotBlank()),
            colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple),
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The state holders themselves are passed in, not their current values.
            OnboardingButtonContent(isCreatingIdentity, currentPage)
        }
    }
}

/**
 * Emits the icon, title and text with no container of its own, so they stack inside the caller's
 * centred Column.
 */
@Composable
private fun OnboardingPage(icon: ImageVector, title: String, text: String) {
    Icon(icon, contentDescription = null, tint = OSHIPurple, modifier = Modifier.size(72.dp))
    Spacer(modifier = Modifier.height(24.dp))
    Text(title, style = MaterialTheme.typography.headlineSmall, textAlign = TextAlign.Center)
    Spacer(modifier = Modifier.height(12.dp))
    Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
}
