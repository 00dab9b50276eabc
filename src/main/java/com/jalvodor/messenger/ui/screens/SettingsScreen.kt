/*
 * Builds the settings screen as one LazyColumn of sections and owns the state they share. Every
 * setting is collected from SettingsViewModel's state flows at the top and passed down as a State
 * object. The open/closed flags of the dialogs are MutableState values created here, so a section
 * opens a dialog by setting a flag that this screen reads after the list. Choices go back through
 * view model setters, and navigation leaves only through the caller's callbacks. The row
 * composables at the bottom (section card, tap row, toggle row, option row) give every section the
 * same layout.
 */
package com.jalvodor.messenger.ui.screens

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.biometrics.BiometricManager
import android.os.Build
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.service.audio.VoiceEffectProcessor
import com.jalvodor.messenger.ui.theme.OSHIGreen
import com.jalvodor.messenger.ui.theme.OSHIPurple
import com.jalvodor.messenger.ui.theme.OSHIRed
import com.jalvodor.messenger.ui.viewmodel.SettingsViewModel
import java.text.DateFormat
import java.util.Date

/**
 * Settings: the identity card (it opens profile edit), then the sections, the first commit's lazy
 * items (AccountSectionItem, PrivacyItemContent, SecuritySettingsBlock, ...), each given the view
 * model's state; navigation is left to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onQrCode: () -> Unit,
    onWebSession: () -> Unit,
    onBlockedContacts: () -> Unit,
    onGroups: () -> Unit,
    onKeyBackup: () -> Unit,
    onScheduledCalls: () -> Unit,
    onScheduledMessages: () -> Unit,
    onPeers: () -> Unit,
    onBotPortal: () -> Unit,
    onProfileLinks: () -> Unit,
    onProfileEdit: () -> Unit,
    onReset: () -> Unit,
    viewModel: SettingsViewModel = hiltViewModel()
) {
    // The context is used here for the one-time biometric check.
    val context = LocalContext.current
    // The hardware check runs once, when the screen first composes. It is kept as state so
    // SecuritySettingsBlock can take it as a State like the other values.
    val biometricAvailable = remember { mutableStateOf(isBiometricAvailable(context)) }
    // Each flow is handed down as State rather than as a plain value. A section reads .value
    // itself, so the change is observed where it is read.
    val displayName = viewModel.displayName.collectAsState()
    val publicKey = viewModel.publicKey.collectAsState()
    val biometricEnabled = viewModel.biometricEnabled.collectAsState()
    val screenshotProtection = viewModel.screenshotProtection.collectAsState()
    val readReceipts = viewModel.readReceipts.collectAsState()
    val lastSeen = viewModel.lastSeen.collectAsState()
    val typingIndicators = viewModel.typingIndicators.collectAsState()
    val notificationsEnabled = viewModel.notificationsEnabled.collectAsState()
    val notificationSound = viewModel.notificationSound.collectAsState()
    val notificationVibrate = viewModel.notificationVibrate.collectAsState()
    val notificationPreview = viewModel.notificationPreview.collectAsState()
    val inAppSounds = viewModel.inAppSounds.collectAsState()
    val defaultVoiceEffect = viewModel.defaultVoiceEffect.collectAsState()
    val callQuality = viewModel.callQuality.collectAsState()
    val contactsOnlyCalls = viewModel.contactsOnlyCalls.collectAsState()
    val callPrivacyMode = viewModel.callPrivacyMode.collectAsState()
    val showProfileLinks = viewModel.showProfileLinks.collectAsState()
    val steganographyEnabled = viewModel.steganographyEnabled.collectAsState()
    val steganographyAutoMode = viewModel.steganographyAutoMode.collectAsState()
    val steganographyCarrierSource = viewModel.steganographyCarrierSource.collectAsState()

    // These flags belong to the screen. Sections and dialogs set them, and the if-blocks after the
    // list show a dialog while its flag is true.
    val showIdentityDetailsDialog = remember { mutableStateOf(false) }
    val showSteganographyInfoDialog = remember { mutableStateOf(false) }
    val showVoiceEffectPicker = remember { mutableStateOf(false) }
    val showCallQualityPicker = remember { mutableStateOf(false) }
    val showResetConfirm = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.settings_back))
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // IdentityCard gets plain values, not State, and calls onProfileEdit when tapped.
            item { IdentityCard(displayName.value, publicKey.value, onProfileEdit) }
            // These section functions are called with the screen's states and flags. What each
            // returns is then invoked with the item's scope, either through (this) or as the
            // receiver of invoke().
            item { AccountSectionItem(showIdentityDetailsDialog, onQrCode, onGroups, onKeyBackup)(this) }
            item { PrivacyItemContent(viewModel, onBlockedContacts, readReceipts, lastSeen, typingIndicators)(this) }
            item {
                SecuritySettingsBlock(
                    viewModel, onKeyBackup, onScheduledCalls, onScheduledMessages, biometricAvailable,
                    biometricEnabled, screenshotProtection, showSteganographyInfoDialog
                )(this)
            }
            item {
                // The notification section receives the view model too, so its switches can write
                // their changes back.
                with(SettingsNotificationsItem(viewModel, notificationsEnabled, notificationSound, notificationVibrate, notificationPreview, inAppSounds)) { invoke() }
            }
            item {
                with(SettingsCallsItem(viewModel, defaultVoiceEffect, showVoiceEffectPicker, callQuality, showCallQualityPicker, contactsOnlyCalls)) { invoke() }
            }
            item { with(SettingsCallPrivacyItem(viewModel, callPrivacyMode)) { invoke() } }
            item { ProfileLinksSectionItem(viewModel, showProfileLinks, onProfileLinks)(this) }
            item {
                // The connection rows only navigate: each one calls a single caller callback and
                // changes no setting here.
                SettingsSection(title = stringResource(R.string.settings_connections)) {
                    SettingsItem(
                        icon = Icons.Default.Language,
                        iconTint = Color(0xFF3B82F6),
                        title = stringResource(R.string.settings_web_session),
                        subtitle = stringResource(R.string.settings_web_session_desc),
                        onClick = onWebSession
                    )
                    SettingsItem(
                        icon = Icons.Default.Devices,
                        iconTint = OSHIGreen,
                        title = stringResource(R.string.settings_peers),
                        subtitle = stringResource(R.string.settings_peers_desc),
                        onClick = onPeers
                    )
                    SettingsItem(
                        icon = Icons.Default.SmartToy,
                        iconTint = OSHIPurple,
                        title = stringResource(R.string.settings_bot_portal),
                        subtitle = stringResource(R.string.settings_bot_portal_desc),
                        onClick = onBotPortal
                    )
                }
            }
            // The reset row only raises the confirmation flag; nothing is reset until the dialog's
            // action is pressed.
            item {
                SettingsSection(title = stringResource(R.string.settings_reset)) {
                    SettingsItem(
                        icon = Icons.Default.DeleteForever,
                        iconTint = OSHIRed,
                        title = stringResource(R.string.settings_reset),
                        subtitle = stringResource(R.string.settings_reset_desc),
                        onClick = { showResetConfirm.value = true }
                    )
                }
            }
        }
    }

    // Dialogs sit outside the LazyColumn, so they show whether or not their section is scrolled
    // into view.
    if (showIdentityDetailsDialog.value) {
        IdentityDetailsDialog(viewModel, onDismiss = { showIdentityDetailsDialog.value = false })
    }
    // The enable switch writes straight to the view model, and its checked state follows the
    // collected flow. The switch therefore moves only after the stored value changes.
    if (showSteganographyInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showSteganographyInfoDialog.value = false },
            title = { Text(stringResource(R.string.settings_steganography)) },
            text = {
                Column {
                    Text(stringResource(R.string.settings_steganography_info))
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(R.string.settings_steganography_enable))
                        Switch(
                            checked = steganographyEnabled.value,
                            onCheckedChange = { viewModel.setSteganographyEnabled(it) },
                            colors = SwitchDefaults.colors(checkedThumbColor = OSHIPurple, checkedTrackColor = OSHIPurple.copy(alpha = 0.5f))
                        )
                    }
                    // The further steganography controls, fed auto mode and carrier source, slide
                    // in only while steganography is enabled.
                    AnimatedVisibility(visible = steganographyEnabled.value) {
                        SettingsScreenAnimatedContent(viewModel, steganographyAutoMode, steganographyCarrierSource)(this)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showSteganographyInfoDialog.value = false }) { Text(stringResource(R.string.settings_close)) }
            }
        )
    }
    // The options are the display names of every VoiceEffect entry. The stored value is compared
    // against them as a string, and the chosen name is passed as that string to
    // setDefaultVoiceEffect.
    if (showVoiceEffectPicker.value) {
        OptionPickerDialog(
            title = stringResource(R.string.settings_default_voice_effect),
            options = VoiceEffectProcessor.VoiceEffect.entries.map { it.displayName },
            selected = defaultVoiceEffect.value,
            onSelect = { viewModel.setDefaultVoiceEffect(it) },
            visible = showVoiceEffectPicker
        )
    }
    // This is the same picker over SettingsViewModel.CALL_QUALITIES; the picker clears
    // showCallQualityPicker itself after a choice.
    if (showCallQualityPicker.value) {
        OptionPickerDialog(
            title = stringResource(R.string.settings_call_quality),
            options = SettingsViewModel.CALL_QUALITIES,
            selected = callQuality.value,
            onSelect = { viewModel.setCallQuality(it) },
            visible = showCallQualityPicker
        )
    }
    // Confirming closes the dialog first, then hands onReset to disconnect. When onReset runs is
    // up to the view model.
    if (showResetConfirm.value) {
        AlertDialog(
            onDismissRequest = { showResetConfirm.value = false },
            title = { Text(stringResource(R.string.settings_reset)) },
            text = { Text(stringResource(R.string.settings_reset_confirm)) },
            confirmButton = {
                TextButton(onClick = {
                    showResetConfirm.value = false
                    viewModel.disconnect(onReset)
                }) { Text(stringResource(R.string.settings_reset_action), color = OSHIRed) }
            },
            dismissButton = {
                TextButton(onClick = { showResetConfirm.value = false }) { Text(stringResource(R.string.settings_cancel)) }
            }
        )
    }
}

/**
 * Android 11+ asks BiometricManager whether a biometric can unlock the app; older releases only
 * tell whether a fingerprint sensor exists.
 */
private fun isBiometricAvailable(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // canAuthenticate with an authenticator mask exists only from Android 11 on, hence the
        // version check. BIOMETRIC_WEAK accepts any biometric of that level or stronger. If the
        // manager is missing, the ?. call yields null, which never equals BIOMETRIC_SUCCESS, so
        // the result is false.
        context.getSystemService(BiometricManager::class.java)
            ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
    } else {
        // Before Android 11, only the fingerprint feature flag is checked, which says whether the
        // hardware exists, not whether anything is enrolled.
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    }

/**
 * The dialog collects its own flows, so its counts and dates stay current while it is open.
 */
@Composable
private fun IdentityDetailsDialog(viewModel: SettingsViewModel, onDismiss: () -> Unit) {
    val displayName = viewModel.displayName.collectAsState()
    val publicKey = viewModel.publicKey.collectAsState()
    val keyCreationDate = viewModel.keyCreationDate.collectAsState()
    val chatCount = viewModel.chatCount.collectAsState()
    val messageCount = viewModel.messageCount.collectAsState()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.settings_identity_details)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.settings_identity_name, displayName.value))
                Text(stringResource(R.string.settings_identity_public_key), fontWeight = FontWeight.SemiBold)
                Text(publicKey.value, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                // keyCreationDate is read as epoch millis and shown as a date only, in the default
                // locale's default style.
                Text(stringResource(R.string.settings_identity_created, DateFormat.getDateInstance().format(Date(keyCreationDate.value))))
                Text(stringResource(R.string.settings_stats_chats, chatCount.value))
                Text(stringResource(R.string.settings_stats_messages, messageCount.value))
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_close)) } }
    )
}

/** The identity on top of the settings: its name and the start of its key; a tap opens profile edit. */
@Composable
private fun IdentityCard(name: String, publicKey: String, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = OSHIPurple.copy(alpha = 0.1f))
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(48.dp).clip(CircleShape).background(OSHIPurple),
                contentAlignment = Alignment.Center
            ) {
                // This is the same initial rule as profile edit: "alice" shows "A", and a blank
                // name shows "?".
                Text(name.ifBlank { "?" }.take(1).uppercase(), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Only the first 16 characters of the key are shown. The ellipsis is appended even
                // when the key is shorter than that.
                Text(publicKey.take(16) + "…", fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stringResource(R.string.account_profile_edit_title), fontSize = 12.sp, color = OSHIPurple)
            }
        }
    }
}

/** One-choice list in a dialog; picking an option stores it and closes the dialog. */
@Composable
private fun OptionPickerDialog(
    title: String,
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    visible: MutableState<Boolean>
) {
    // Dismissing and Cancel only clear visible; nothing is stored unless an option is tapped.
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(title) },
        text = {
            Column {
                for (option in options) {
                    // Selection is by string equality, so a stored value that matches no option
                    // leaves every radio unselected.
                    OptionRow(label = option, selected = option == selected) {
                        onSelect(option)
                        visible.value = false
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { visible.value = false }) { Text(stringResource(R.string.settings_cancel)) } }
    )
}

@Composable
private fun OptionRow(label: String, selected: Boolean, subtitle: String? = null, onClick: () -> Unit) {
    // The row and its radio button share one onClick, so tapping either one picks the option.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = OSHIPurple))
        Column(modifier = Modifier.padding(start = 4.dp)) {
            Text(label)
            // The second line appears only when a subtitle is passed, so plain option lists keep
            // single-line rows.
            if (subtitle != null) {
                Text(subtitle, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** A titled card holding one group of settings rows. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The title sits above the card. The content runs in a ColumnScope inside the card, so callers
    // just add rows in order.
    Column {
        Text(
            text = title,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = OSHIPurple,
            modifier = Modifier.padding(start = 4.dp, bottom = 8.dp)
        )
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
        ) {
            Column(modifier = Modifier.padding(vertical = 4.dp), content = content)
        }
    }
}

/** Icon, title and subtitle of a settings row; the subtitle takes the row's free width. */
@Composable
private fun RowScope.SettingsRowLabel(icon: ImageVector, iconTint: Color, title: String, subtitle: String) {
    Box(
        modifier = Modifier.size(36.dp),
        contentAlignment = Alignment.Center
    ) {
        Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
    }
    Spacer(Modifier.width(12.dp))
    // Because this is a RowScope extension, the column can use weight: it takes the width left
    // after the icon, so anything the caller adds after the label, such as a switch, sits at the
    // row's end.
    Column(modifier = Modifier.weight(1f)) {
        Text(title, fontSize = 16.sp)
        Text(subtitle, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A settings row that navigates or opens a dialog when tapped. */
@Composable
fun SettingsItem(icon: ImageVector, iconTint: Color, title: String, subtitle: String, onClick: () -> Unit) {
    // clickable comes before the padding, so the whole padded row is the touch target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowLabel(icon, iconTint, title, subtitle)
    }
}

/**
 * A settings row with a switch; tapping the row flips the switch too. A disabled row ignores both.
 */
@Composable
fun SettingsToggleItem(
    icon: ImageVector,
    iconTint: Color,
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit
) {
    // The row click sends !checked and the switch sends its new value, both through
    // onCheckedChange. No state is held here, so the switch moves only when the caller passes the
    // new checked value back. With enabled false, neither the row nor the switch reacts.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        SettingsRowLabel(icon, iconTint, title, subtitle)
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(checkedThumbColor = OSHIPurple, checkedTrackColor = OSHIPurple.copy(alpha = 0.5f))
        )
    }
}

/** The privacy rows are MessagingPrivacyBlock's. */
@Composable
fun ColumnScope.PrivacySettings(
    settingsViewModel: SettingsViewModel,
    onBlockedContactsClick: () -> Unit,
    readReceiptsDelegate: State<Boolean>,
    lastSeenDelegate: State<Boolean>,
    typingIndicatorsEnabledDelegate: State<Boolean>
) {
    // MessagingPrivacyBlock is built from the same view model and states, and its result is
    // invoked with this ColumnScope.
    MessagingPrivacyBlock(settingsViewModel, onBlockedContactsClick, readReceiptsDelegate, lastSeenDelegate, typingIndicatorsEnabledDelegate)(this)
}

/** The notification rows are NotificationsSection's. */
@Composable
fun ColumnScope.SettingsNotificationsContent(
    settingsViewModel: SettingsViewModel,
    notificationsEnabled: State<Boolean>,
    notificationSound: State<Boolean>,
    notificationVibrate: State<Boolean>,
    notificationPreview: State<Boolean>,
    inAppSoundsEnabled: State<Boolean>
) {
    // NotificationsSection's result is likewise invoked with this scope as the receiver of
    // invoke().
    with(NotificationsSection(settingsViewModel, notificationsEnabled, notificationSound, notificationVibrate, notificationPreview, inAppSoundsEnabled)) {
        invoke()
    }
}

/** Direct or relayed calls; the choice is stored through the view model. */
@Composable
fun SettingsCallPrivacyContent(settingsViewModel: SettingsViewModel, callPrivacyMode: State<String>) {
    // The stored mode is compared with the strings "direct" and "relay", so any other value leaves
    // both options unselected. A tap writes the mode through setCallPrivacyMode, and the selection
    // moves once callPrivacyMode updates.
    Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        OptionRow(
            label = stringResource(R.string.settings_call_privacy_direct),
            selected = callPrivacyMode.value == "direct",
            subtitle = stringResource(R.string.settings_call_privacy_direct_desc)
        ) { settingsViewModel.setCallPrivacyMode("direct") }
        OptionRow(
            label = stringResource(R.string.settings_call_privacy_relay),
            selected = callPrivacyMode.value == "relay",
            subtitle = stringResource(R.string.settings_call_privacy_relay_desc)
        ) { settingsViewModel.setCallPrivacyMode("relay") }
    }
}
