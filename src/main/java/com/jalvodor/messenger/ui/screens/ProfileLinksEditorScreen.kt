/*
 * Lets the user edit five profile link strings, reading their starting values from a private
 * SharedPreferences file and writing all of them back when the save button is pressed. Each
 * field's text lives in its own remembered Compose state, so edits reach storage only on save, and
 * leaving through the back arrow drops them. The screen owns that state and passes each value and
 * setter pair to the private field composable, which draws a single-line outlined text field.
 * After the write, the screen calls the view model's shareProfile and shows a short toast.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel

/**
 * Editor for the five free-form profile link fields: Website, LinkedIn,
 * Twitter/X, Instagram, GitHub. Stored locally in `oshi_profile_links`
 * SharedPreferences; once saved they go to the contacts, shown there only
 * while "Show profile links" is on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileLinksEditorScreen(onBack: () -> Unit, viewModel: SettingsViewModel = hiltViewModel()) {
    val context = LocalContext.current
    // Wrapping the lookup in remember keeps one preferences handle across recompositions; it has
    // no key, so it is not fetched again if the context changes.
    val prefs = remember {
        context.getSharedPreferences("oshi_profile_links", Context.MODE_PRIVATE)
    }

    // Each field is seeded once from its own key: a missing key returns the "" default, and the
    // elvis guards against the platform type being null, so the state is never null. Plain
    // remember means these values are read from storage again whenever the composition is
    // recreated, and unsaved edits are lost then.
    var website by remember { mutableStateOf(prefs.getString("profile_link_website", "") ?: "") }
    var linkedin by remember { mutableStateOf(prefs.getString("profile_link_linkedin", "") ?: "") }
    var twitter by remember { mutableStateOf(prefs.getString("profile_link_twitter", "") ?: "") }
    var instagram by remember { mutableStateOf(prefs.getString("profile_link_instagram", "") ?: "") }
    var github by remember { mutableStateOf(prefs.getString("profile_link_github", "") ?: "") }

    // Resolved here during composition because stringResource is composable and cannot be called
    // inside the onClick lambda below.
    val savedMessage = stringResource(R.string.profile_links_saved)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.profile_links_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(R.string.a11y_go_back_button)
                        )
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // This spacer adds to the column's 12 dp spacedBy gap, so the first field sits 8 + 12
            // = 20 dp below the top bar's padding.
            Spacer(Modifier.height(8.dp))
            // All five fields share the same URL placeholder and differ only in value, label and
            // icon; the call order here sets only the on-screen order, not the storage keys.
            ProfileLinkField(
                value = website,
                onValueChange = { website = it },
                label = stringResource(R.string.profile_links_website),
                placeholder = stringResource(R.string.profile_links_url_placeholder),
                icon = Icons.Default.Language
            )
            ProfileLinkField(
                value = linkedin,
                onValueChange = { linkedin = it },
                label = stringResource(R.string.profile_links_linkedin),
                placeholder = stringResource(R.string.profile_links_url_placeholder),
                icon = Icons.Default.Work
            )
            ProfileLinkField(
                value = twitter,
                onValueChange = { twitter = it },
                label = stringResource(R.string.profile_links_twitter),
                placeholder = stringResource(R.string.profile_links_url_placeholder),
                icon = Icons.Default.Tag
            )
            ProfileLinkField(
                value = instagram,
                onValueChange = { instagram = it },
                label = stringResource(R.string.profile_links_instagram),
                placeholder = stringResource(R.string.profile_links_url_placeholder),
                icon = Icons.Default.CameraAlt
            )
            ProfileLinkField(
                value = github,
                onValueChange = { github = it },
                label = stringResource(R.string.profile_links_github),
                placeholder = stringResource(R.string.profile_links_url_placeholder),
                icon = Icons.Default.Code
            )
            // Field, 12 dp gap, this 8 dp spacer and another 12 dp gap put 32 dp between the
            // GitHub field and the button.
            Spacer(Modifier.height(8.dp))
            // All five keys go into one editor batch, stored exactly as typed, with no trimming or
            // checking, so a blank field saves as an empty string. apply() updates the in-memory
            // values at once and writes to disk in the background. Because the write comes before
            // shareProfile, any read of these prefs inside shareProfile in the same process
            // already sees the new values.
            Button(
                onClick = {
                    prefs.edit()
                        .putString("profile_link_website", website)
                        .putString("profile_link_linkedin", linkedin)
                        .putString("profile_link_twitter", twitter)
                        .putString("profile_link_instagram", instagram)
                        .putString("profile_link_github", github)
                        .apply()
                    viewModel.shareProfile()
                    Toast.makeText(context, savedMessage, Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = OSHIPurple)
            ) {
                Text(stringResource(R.string.profile_links_save_button))
            }
            // Bottom spacer leaves room under the button at the end of the scroll.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * Stateless field: it shows whatever value the caller passes, so each keystroke must reach the
 * caller's state through onValueChange or the text won't change. The icon has a null description,
 * which leaves the label to name the field, and singleLine keeps Enter from adding a newline.
 */
@Composable
private fun ProfileLinkField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    icon: ImageVector
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        leadingIcon = { Icon(icon, contentDescription = null) },
        singleLine = true
    )
}
