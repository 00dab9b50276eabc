/*
 * Renders the management screen for one bot from the botDetailState flow of BotPortalViewModel.
 * When the screen opens, it asks the view model to load the bot for botId. It shows a spinner
 * until the state holds a bot, then builds a lazy list of sections from that bot and its triggers.
 * Every edit is a call back into the view model, and the screen redraws only when the flow emits
 * new state. These edits are permission switches, trigger removal, relay registration, enable
 * toggling and deletion. Deletion goes through a confirmation dialog whose visibility is local
 * remembered state.
 */
package com.jalvodor.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalvodor.messenger.R
import com.jalvodor.messenger.data.model.BotPermissions
import com.jalvodor.messenger.data.model.BotTrigger
import com.jalvodor.messenger.data.model.OSHIBot
import com.jalvodor.messenger.ui.viewmodel.BotPortalViewModel

/**
 * Bot detail/management screen.
 *
 * Shows bot info, triggers, script and webhook details, and lets the bot be deleted.
 */
@Composable
fun BotDetailScreen(
    botId: String,
    onBack: () -> Unit,
    viewModel: BotPortalViewModel = hiltViewModel()
) {
    // Keeps the State object itself, not only its value, because the test-message item is handed
    // this holder; the delegate on the next line gives the rest of the screen plain reads that
    // still trigger recomposition.
    val detailStateHolder = viewModel.botDetailState.collectAsState()
    val detailState by detailStateHolder
    // Local UI state that survives recomposition; the top-bar button sets it, and dismiss, cancel
    // and confirm all clear it.
    var showDeleteDialog by remember { mutableStateOf(false) }

    // Keyed on botId, so the load runs when the screen enters composition and again only if a
    // different id arrives; ordinary recomposition does not reload.
    LaunchedEffect(botId) {
        viewModel.loadBotDetail(botId)
    }

    // Null until the view model supplies a bot, so it doubles as the loading flag for the body
    // below.
    val bot = detailState.bot

    Scaffold(
        topBar = {
            TopAppBar(
                title = { BotDetailTitle(bot) },
                navigationIcon = { BackNavButton(onBack) },
                actions = {
                    DeleteButton(onDelete = { showDeleteDialog = true })
                }
            )
        }
    ) { padding ->
        if (bot == null) {
            // The spinner fills the scaffold body, and the scaffold padding keeps it clear of the
            // top bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) { CircularProgressIndicator() }
        } else {
            // Sections appear in the order the items are declared, with 16 dp between each.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                item { BotHeaderCard(bot) }

                item { BotStatsRow(bot) }

                item { BotStatusSection(bot) }

                item {
                    // Receives the whole detail state rather than the bot, because the section
                    // reads the bot from it and draws nothing without one.
                    BotPermissionsSection(viewModel, detailState)
                }

                item {
                    BotCommandsSection(bot, viewModel)
                }

                // Post a test message as the bot
                item {
                    // with makes the BotDetailCardItem instance the receiver so Content is called
                    // as its member; it is given the live state holder, not a snapshot of the
                    // value.
                    with(BotDetailCardItem(viewModel, detailStateHolder)) { Content() }
                }

                item { SectionDivider() }

                // Event triggers
                items(detailState.triggers) { trigger ->
                    TriggerRow(
                        trigger,
                        viewModel
                    )
                }

                // Script, only when the bot has one
                if (!bot.scriptContent.isNullOrBlank()) {
                    // The divider and the script are emitted only when scriptContent has visible
                    // text; null, empty or whitespace-only scripts hide both.
                    item { ScriptDivider() }
                    item { ScriptSection(bot) }
                }

                // Webhook info
                if (bot.type == "webhook") {
                    // Exact, case-sensitive match, so only a type of exactly "webhook" shows this
                    // section.
                    item { WebhookSection(bot) }
                }

                item { SectionDivider() }

                item {
                    DangerZone(bot, viewModel)
                }

                item {
                    DeleteHint(bot, viewModel)
                }
            }
        }
    }

    // Delete confirmation dialog
    if (showDeleteDialog) {
        // Lives outside the Scaffold and can open before loading finishes, so bot may be null
        // here. On confirm, the dialog is hidden, deleteBot is called, and onBack runs at once
        // without waiting for the deletion.
        AlertDialog(
            onDismissRequest = { showDeleteDialog = false },
            title = { DeleteTitle() },
            text = {
                Text(stringResource(R.string.bot_detail_delete_confirm, bot?.name ?: ""))
            },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteDialog = false
                    viewModel.deleteBot(bot?.id ?: "")
                    onBack()
                }) {
                    DeleteConfirmLabel()
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog = false }) {
                    CancelLabel()
                }
            }
        )
    }
}

@Composable
private fun BotDetailTitle(bot: OSHIBot?) {
    // The title is empty while the bot is still loading.
    Text(bot?.name ?: "")
}

@Composable
private fun BackNavButton(onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("<") }
}

@Composable
private fun DeleteButton(onDelete: () -> Unit) {
    TextButton(onClick = onDelete) { Text("Delete") }
}

@Composable
private fun BotHeaderCard(bot: OSHIBot?) {
    // Draws nothing for a null bot.
    if (bot == null) return
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(bot.avatarEmoji, fontSize = 32.sp)
            Text(bot.name, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text("@${bot.username}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (bot.description.isNotBlank()) {
                Text(bot.description, fontSize = 14.sp)
            }
        }
    }
}

@Composable
private fun BotStatsRow(bot: OSHIBot?) { Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
    // Counts comma-separated entries and skips empty pieces. "a,b," gives 2; "" gives 0, because
    // split returns one empty string; a null bot or null assignedGroups also gives 0.
    val groups = bot?.assignedGroups?.split(",")?.count { it.isNotEmpty() } ?: 0
    // A type of "webhook" is shown as "Webhook". Each card has weight 1f, so the three cards share
    // the row width equally.
    StatCard(label = "Type", value = bot?.type?.replaceFirstChar { it.uppercase() } ?: "", modifier = Modifier.weight(1f))
    StatCard(label = "Messages sent", value = (bot?.messagesSent ?: 0).toString(), modifier = Modifier.weight(1f))
    StatCard(label = "Groups", value = groups.toString(), modifier = Modifier.weight(1f))
} }

@Composable
private fun BotStatusSection(bot: OSHIBot?) {
    // A null bot and a disabled bot both show the disabled text.
    Text(
        if (bot?.isEnabled == true) "Enabled" else stringResource(R.string.account_bot_disabled),
        fontWeight = FontWeight.SemiBold
    )
}

@Composable
private fun BotPermissionsSection(vm: BotPortalViewModel, state: BotPortalViewModel.BotDetailState) {
    val bot = state.bot ?: return
    // Permissions are stored on the bot as a JSON string and parsed again on every recomposition.
    // Each switch shows a parsed flag, and a toggle sends the flag's key name and requested value
    // to updateBotPermission. Nothing is flipped locally, so a switch moves only after the view
    // model publishes an updated bot.
    val permissions = BotPermissions.fromJson(bot.permissions)
    Column {
        Text("Permissions", fontWeight = FontWeight.SemiBold, fontSize = 16.sp)
        PermissionRow("Send messages", permissions.canSendMessages) { vm.updateBotPermission(bot.id, "canSendMessages", it) }
        PermissionRow("Read messages", permissions.canReadMessages) { vm.updateBotPermission(bot.id, "canReadMessages", it) }
        PermissionRow("Send media", permissions.canSendMedia) { vm.updateBotPermission(bot.id, "canSendMedia", it) }
        PermissionRow("Pin messages", permissions.canPinMessages) { vm.updateBotPermission(bot.id, "canPinMessages", it) }
        PermissionRow("Manage members", permissions.canManageMembers) { vm.updateBotPermission(bot.id, "canManageMembers", it) }
    }
}

/** The bot's relay registration: the relay delivers its posts to its groups' members. */
@Composable
private fun BotCommandsSection(bot: OSHIBot?, vm: BotPortalViewModel) {
    // Each tap calls registerBotWithServer with the bot's id; repeated taps call it again.
    TextButton(onClick = { vm.registerBotWithServer(bot?.id ?: "") }) { Text("Register with relay") }
}

/**
 * A full-width Spacer with no height, so it adds no vertical space beyond the list's own 16 dp
 * item spacing.
 */
@Composable
private fun SectionDivider() { Spacer(modifier = Modifier.fillMaxWidth()) }

@Composable
private fun TriggerRow(trigger: BotTrigger, vm: BotPortalViewModel) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // This column takes weight 1f, so long condition or template text wraps instead of pushing
        // the Remove button out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("${trigger.type}: ${trigger.condition}", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
            Text(trigger.responseTemplate, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        // Deletes by trigger id; the row disappears once the view model emits a trigger list
        // without it.
        TextButton(onClick = { vm.deleteTrigger(trigger.id) }) { Text("Remove") }
    }
}

@Composable
private fun ScriptDivider() { Spacer(modifier = Modifier.fillMaxWidth()) }

@Composable
private fun ScriptSection(bot: OSHIBot?) {
    Column {
        Text(stringResource(R.string.account_bot_create_script), fontWeight = FontWeight.SemiBold)
        // A monospace font keeps the script's indentation and alignment readable.
        Text(bot?.scriptContent ?: "", fontFamily = FontFamily.Monospace, fontSize = 13.sp)
    }
}

@Composable
private fun WebhookSection(bot: OSHIBot?) {
    Column {
        Text(stringResource(R.string.account_bot_create_webhook), fontWeight = FontWeight.SemiBold)
        // The URL is shown as plain text.
        Text(bot?.webhookURL ?: "", fontSize = 13.sp)
    }
}

@Composable
private fun DangerZone(bot: OSHIBot?, vm: BotPortalViewModel) {
    Column {
        Text("Danger zone", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
        // One button serves both directions; its label follows the current isEnabled value and
        // changes only when the view model publishes the new state.
        TextButton(onClick = { vm.toggleBotEnabled(bot?.id ?: "") }) {
            Text(if (bot?.isEnabled == true) "Disable bot" else "Enable bot")
        }
    }
}

@Composable
private fun DeleteHint(bot: OSHIBot?, vm: BotPortalViewModel) {
    // The username falls back to empty text when no bot is present.
    Text(
        "Delete (top right) removes @${bot?.username ?: ""} and its triggers for good.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp
    )
}

@Composable
private fun DeleteTitle() { Text("Delete bot") }

@Composable
private fun DeleteConfirmLabel() { Text("Delete") }

@Composable
private fun CancelLabel() { Text("Cancel") }

/**
 * Stat card showing a single metric value.
 */
@Composable
private fun StatCard(
    modifier: Modifier,
    label: String,
    value: String
) {
    // The caller's modifier carries the row weight that sizes this card.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = value,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
    }
}

/**
 * Permission row with a toggle switch.
 */
@Composable
private fun PermissionRow(
    label: String,
    enabled: Boolean,
    onToggle: (Boolean) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            fontSize = 14.sp
        )
        // A controlled switch: checked always comes from enabled, and onToggle receives the
        // requested new value instead of the switch storing it itself.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle
        )
    }
}
