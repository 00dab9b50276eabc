/*
 * Lets the user change their profile picture, display name and four link fields, and shows their
 * public key read-only. Stored values arrive as state flows from ProfileEditViewModel. The text
 * fields hold local copies that go back through updateDisplayName and updateLinks only when Save
 * is pressed. Picking or removing a picture calls the view model at once. ProfileLinkField is the
 * single-line field that every link row reuses.
 */
package com.jalvodor.messenger.ui.screens

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.viewmodel.ProfileEditViewModel

/**
 * Profile editor: picture (pick from the gallery or remove), display name, and the four profile
 * links. Saving stores the name and the links; a picture change is stored and sent to contacts at
 * once.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditScreen(
    onBack: () -> Unit,
    viewModel: ProfileEditViewModel = hiltViewModel()
) {
    // The context is needed twice: to open the picked image's stream through the content resolver,
    // and to show the save toast.
    val context = LocalContext.current
    val storedName by viewModel.displayName.collectAsState()
    val picture by viewModel.profilePicture.collectAsState()
    val publicKey by viewModel.myPublicKey.collectAsState()

    // The fields start from the stored values and are written back only on save; the name once it
    // is loaded.
    var name by remember(storedName) { mutableStateOf(storedName) }
    // Each link field reads its flow's current value once, on first composition. These fields are
    // not keyed like the name, so later changes to the flows do not reach them.
    var telegram by remember { mutableStateOf(viewModel.telegramLink.value) }
    var twitter by remember { mutableStateOf(viewModel.twitterLink.value) }
    var instagram by remember { mutableStateOf(viewModel.instagramLink.value) }
    var website by remember { mutableStateOf(viewModel.websiteLink.value) }
    // This is resolved here because stringResource is a composable call and cannot run inside the
    // click handler below.
    val savedMessage = stringResource(R.string.account_profile_saved)

    // GetContent gives a null uri when the user leaves the picker without choosing. In that case,
    // or when the resolver opens no stream, bytes stay null and nothing is stored. Otherwise the
    // whole file is read into memory and passed as raw bytes to updateProfilePicture, which is
    // what changes picture and so the avatar.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { context.contentResolver.openInputStream(it)?.use { stream -> stream.readBytes() } }
        if (bytes != null) viewModel.updateProfilePicture(bytes)
    }
    // Decoding is keyed on the picture bytes, so it runs once per change and not on every
    // recomposition. BitmapFactory returns null for bytes it cannot decode, and then the initial
    // below is shown instead.
    val avatar = remember(picture) { picture?.let { BitmapFactory.decodeByteArray(it, 0, it.size) } }

    Scaffold(
        topBar = { BackTopAppBar(stringResource(R.string.account_profile_edit_title), onBack) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape).background(OSHIPurple),
                contentAlignment = Alignment.Center,
            ) {
                if (avatar != null) {
                    Image(
                        bitmap = avatar.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The fallback initial comes from the name being typed, not the stored one:
                    // "alice" shows "A", and a blank field shows "?".
                    Text(
                        (name.ifBlank { "?" }).take(1).uppercase(),
                        color = Color.White,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { pickImage.launch("image/*") }) {
                    Text(stringResource(R.string.account_profile_change_photo))
                }
                // Remove is offered only while a picture is stored, so it is never shown for the
                // initial-only avatar.
                if (picture != null) {
                    TextButton(onClick = { viewModel.removeProfilePicture() }) {
                        Text(stringResource(R.string.account_profile_remove_photo))
                    }
                }
            }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text(stringResource(R.string.account_profile_display_name)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The key is shown as plain text and cannot be edited on this screen.
            Text(stringResource(R.string.account_qr_public_key), style = MaterialTheme.typography.labelLarge, modifier = Modifier.fillMaxWidth())
            Text(publicKey, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.fillMaxWidth())

            Text(stringResource(R.string.account_profile_links), style = MaterialTheme.typography.titleMedium, modifier = Modifier.fillMaxWidth())
            ProfileLinkField(stringResource(R.string.account_profile_link_telegram), telegram) { telegram = it }
            ProfileLinkField(stringResource(R.string.profile_links_twitter), twitter) { twitter = it }
            ProfileLinkField(stringResource(R.string.profile_links_instagram), instagram) { instagram = it }
            ProfileLinkField(stringResource(R.string.profile_links_website), website) { website = it }

            // Save trims the name and every link before storing them. The toast shows as soon as
            // the calls return, without waiting for any result from the view model. The button is
            // enabled only while the name has a non-blank character, so a blank name is never
            // stored from here.
            Button(
                onClick = {
                    viewModel.updateDisplayName(name.trim())
                    viewModel.updateLinks(telegram.trim(), twitter.trim(), instagram.trim(), website.trim())
                    Toast.makeText(context, savedMessage, Toast.LENGTH_SHORT).show()
                },
                enabled = name.isNotBlank(),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.account_save))
            }
        }
    }
}

@Composable
private fun ProfileLinkField(label: String, value: String, onValueChange: (String) -> Unit) {
    // All link fields share the same URL placeholder, so the label is the only thing that tells
    // them apart. The value is held by the caller and updated through onValueChange.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        placeholder = { Text(stringResource(R.string.profile_links_url_placeholder)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}
